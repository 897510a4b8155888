package com.gv.wxdict;

/** 自動生成建置配置常量 類。您不應修改此。
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
