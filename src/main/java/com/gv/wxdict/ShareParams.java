/*
 * Gathers the app's shared constants as public static final fields: service endpoints on one HTTP
 * host, request parameter names, query type letters, log counter keys, data identifiers, and the
 * folder names and extensions of dictionary data files. Nothing here holds state or behaviour;
 * other classes read the values directly, so changing a value changes whatever request, page or
 * file path is built from it.
 */
package com.gv.wxdict;

/**
 * 各处都需要引用的参数.
 */
public class ShareParams {

    // 广告相关
    public static final String    AD_URL                       = "http://dict.service.example/adpro.php";

    // 词典网址
    public static final String    SHOWDICT_URL                 = "http://dict.service.example/showdict.php";

    // 词典网址
    public static final String    QUERY_URL                    = "http://dict.service.example/aponline.php";

    // 查询相关
    public static final String    ENCODING                     = "utf-8";
    /**
     * A content type for HTML text; together with ENCODING it describes UTF-8 HTML, the same kind
     * of page WNXHtmlGen produces.
     */
    public static final String    MIMETYPE                     = "text/html";

    // 网址（词典，版本更新，反馈，登录）
    public static final String    LOGIN_URL                    = "http://dict.service.example/login/index.php";                    // 登录
    /**
     * These endpoints, like the three above, all sit on the same host, so moving the service means
     * editing each string; none of them contains a query string.
     */
    public static final String    CHANGE_PASSWD_URL            = "http://dict.service.example/login/resetpass.php";                // 修改密码
    public static final String    FEEDBACK_URL                 = "http://dict.service.example/appresp.php";                        // 用户反馈
    public static final String    UPDATE_CHECK_URL             = "http://dict.service.example/apkverchk.php";                      // apk版本校验
    public static final String    UPDATE_DOWNLOAD_URL          = "http://dict.service.example/apkdl.php";                          // apk下载
    public static final String    LOG_URL                      = "http://dict.service.example/appusetime.php";                     // 日志
    public static final String    BOOKMARK_UPLOAD_URL          = "http://dict.service.example/wordbook.php";                       // bookmark上传
    public static final String    DOWNLOAD_URL                 = "http://dict.service.example/dlvoice.php";                        // 获取下载地址
    public static final String    EXTEND_URL                   = "http://dict.service.example/extlist.php";                        // 扩展
    public static final String    EXTEND_REDIRECT_URL          = "http://dict.service.example/extuse.php";                         // 扩展至实际词典的跳转
    /**
     * The only endpoint ending in a slash: it names a directory, so an icon file name can be
     * appended directly with no separator.
     */
    public static final String    EXTEND_ICON_DIR_URL          = "http://dict.service.example/pgicon/";                            // 扩展图标目录

    // 版本，平台等参数
    public static final String    PLAT_FORM_VALUE              = "1";

    // 缓存网页文件夹
    public static final String    HTML_IMAGE_URL               = "file:///android_asset/html/images/";
    public static final String    HTML_BASE_URL                = "file:///android_asset/html/";

    // 基本参数名
    public static final String    PARAM_QT                     = "qt";
    public static final String    PARAM_QK                     = "qk";
    public static final String    PARAM_LOGIN_FROM             = "from";
    public static final String    PARAM_LANG                   = "lang";
    public static final String    PARAM_PLATFORM               = "pf";
    public static final String    PARAM_MODEL                  = "model";
    public static final String    PARAM_OSVER                  = "osver";
    public static final String    PARAM_IMEI                   = "imei";
    public static final String    PARAM_WID                    = "wid";
    public static final String    PARAM_NC                     = "nc";
    public static final String    PARAM_AGID                   = "agid";
    public static final String    PARAM_LOGID                  = "logid";
    public static final String    PARAM_DID                    = "did";
    public static final String    PARAM_LIST_VERSION           = "lver";
    public static final String    PARAM_PVER                   = "pver";
    public static final String    PARAM_VNAME                  = "vname";

    /**
     * SEG_PREFIX is itself a prefix of SEGID_PREFIX, so a startsWith test for seg also matches
     * every segid key; test the longer prefix first when the two must be told apart.
     */
    public static final String    SEG_PREFIX                   = "seg";
    public static final String    SEGID_PREFIX                 = "segid";

    // 查询类型
    public static final String    QUERY_TYPE_A                 = "a";
    /**
     * Together with QUERY_TYPE_A these are nine distinct one-letter lowercase codes, so any of
     * them can be matched with equals without ambiguity.
     */
    public static final String    QUERY_TYPE_C                 = "c";
    public static final String    QUERY_TYPE_W                 = "w";
    public static final String    QUERY_TYPE_E                 = "e";
    public static final String    QUERY_TYPE_D                 = "d";
    public static final String    QUERY_TYPE_S                 = "s";
    public static final String    QUERY_TYPE_B                 = "b";
    public static final String    QUERY_TYPE_G                 = "g";
    public static final String    QUERY_TYPE_V                 = "v";

    // 最大扩展允许的结果数
    public static final int       MAX_EXTEMD_ITEMS             = 16;
    /**
     * The two extend data markers are uppercase, so under the case-sensitive equals they never
     * match any of the lowercase query-type letters above.
     */
    public static final String    EXTEND_DATA_TYPE_U           = "U";
    public static final String    EXTEND_DATA_TYPE_P           = "P";

    // 日志相关
    public static final String    PARAM_LOG_ID                 = "logid";
    /**
     * Every log key ends in cnt except LOG_CTIME and LOG_START_TIME, which carry time values;
     * PARAM_LOG_ID holds the same string as PARAM_LOGID, so either constant yields the same key.
     */
    public static final String    LOG_SYS_COUNT                = "syscnt";
    public static final String    LOG_ACTIVE_COUNT             = "actcnt";
    public static final String    LOG_QS_COUNT                 = "qscnt";
    public static final String    LOG_QE_COUNT                 = "qecnt";
    public static final String    LOG_QL_COUNT                 = "qlcnt";
    public static final String    LOG_WS_COUNT                 = "wscnt";
    public static final String    LOG_EXPS_COUNT               = "expscnt";
    public static final String    LOG_WN_QCOUNT                = "wnqcnt";
    public static final String    LOG_WN_BCOUNT                = "wnbcnt";
    public static final String    LOG_CTIME                    = "ctime";
    public static final String    LOG_START_TIME               = "stime";

    // 数据ID
    public static final String    CEDICT_ID                    = "ced";
    public static final String    ECDICT_ID                    = "ecd";
    /**
     * The sound data set is named by an id plus two files sharing one base name; the .gvi file
     * uses the same extension as DICT_INDEX_EXTENSION, while the .bin file has no matching
     * extension constant.
     */
    public static final String    GGV_20K_MP3_ID               = "1";
    public static final String    GGV_20K_MP3_ID_FILE          = "ggv20000mp3.gvi";
    public static final String    GGV_20K_MP3_FILE             = "ggv20000mp3.bin";

    // 收藏参数信息
    public static final int       MAX_EXTEND_FAVORITE          = 16;

    // 单个词典各部分文件信息
    public static final String    DICT_DATA_DIR                = "data";
    /**
     * Each extension starts with a dot, so it is appended straight to a dictionary's base name.
     */
    public static final String    DICT_INFO_EXTENSION          = ".iii";
    public static final String    DICT_SEG_EXTENSION           = ".dat";
    public static final String    DICT_INDEX_EXTENSION         = ".gvi";
    public static final String    DICT_DEF_EXTENTION           = ".gvd";
    /**
     * Unlike DICT_DATA_DIR, which has no trailing slash, these five subfolder names end in /, so a
     * file name can follow them directly while DICT_DATA_DIR needs a separator added.
     */
    public static final String    WORDNET_DATA_DIR             = "wordnet/";
    public static final String    GRAMMER_DATA_DIR             = "gr/";
    public static final String    POS_DATA_DIR                 = "pos/";
    public static final String    CATE_PARENT_DATA_DIR         = "parents/";
    public static final String    CATE_CHILD_DATA_DIR          = "childs/";
}
