/* Page script: reaches the app through window.jsInterface (Dict.JSInterface). */
function $(id) { return document.getElementById(id); }
function show(el, on) { if (el) { el.style.display = on ? 'block' : 'none'; } }
function toggle(el) { if (el) { show(el, el.style.display == 'none'); } }
function dataOf(item, klass) {
  var divs = item.getElementsByTagName('div');
  for (var i = 0; i < divs.length; i++) {
    if (divs[i].className == klass) { return divs[i].textContent; }
  }
  return '';
}

function checkUpdate() { jsInterface.checkUpdate(); }
function showUpdate() { var u = jsInterface.getUpdate(); if (u) { $('update').innerHTML = u; } }
function loadAd() { if ($('adblock')) { jsInterface.loadAd(); } }
function showAd() { if ($('adblock')) { $('adblock').innerHTML = jsInterface.getAd(); } }

/* "more": load the online dictionaries under the definition */
function openMore(load) {
  var more = $('more');
  more.outerHTML = '<div id="loading"></div><div id="dict-data"></div>';
  load();
}
function linkDict() { openMore(function () { jsInterface.loadOnlineDict(); }); }
function linkHistoryDict() { openMore(function () { jsInterface.loadHistoryOnlineDict(); }); }
function showDict() {
  show($('loading'), false);
  $('dict-data').innerHTML = jsInterface.getOnlineDict();
}

/* the pro dictionary's entry folds open under its title */
function toggleDict(el) { toggle(el.nextSibling); }

/* an online dictionary loads its entry the first time it is opened */
function toggleAndLoad(el, load) {
  var item = el.parentNode, did = dataOf(item, 'data-did');
  var divs = item.getElementsByTagName('div');
  for (var i = 0; i < divs.length; i++) {
    if (divs[i].className == 'data-loaded' && divs[i].textContent == '0') {
      divs[i].textContent = '1';
      show($('loading' + did), true);
      load(dataOf(item, 'data-lid'), did, dataOf(item, 'data-wid'));
      return;
    }
  }
  toggle($('online-dict' + did));
}
function toggleAndLoadOnlineDict(el) {
  toggleAndLoad(el, function (lid, did, wid) { jsInterface.loadNewOnlineDict(lid, did, wid); });
}
function toggleAndLoadHistoryOnlineDict(el) {
  toggleAndLoad(el, function (lid, did, wid) { jsInterface.loadHistoryNewOnlineDict(lid, did, wid); });
}
function showOnlineDict(did) {
  show($('loading' + did), false);
  var box = $('online-dict' + did);
  box.innerHTML = jsInterface.getNewOnlineDict();
  show(box, true);
}

/* related words: a section over three items folds the rest; tapping a word looks it up */
function toggleWN(el) {
  var divs = el.parentNode.getElementsByTagName('div');
  for (var i = 0; i < divs.length; i++) {
    if (divs[i].className == 'wn hidden') { toggle(divs[i]); }
  }
}
function showDictDef(el) { jsInterface.loadDictDef(el.textContent); }
