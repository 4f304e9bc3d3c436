// valvalia-ui: the app's UI plug-in for dsh's web profile. Defines the page hooks that the app
// calls through evaluateJavascript and shows what each receives.
(function () {
  var box = document.createElement('pre');
  box.id = 'valvalia-ui';
  function show(name, value) {
    box.textContent += name + ' ' + (typeof value === 'string' ? value : JSON.stringify(value)) + '\n';
  }
  window.__valvaliaUpdate = function (u) { show('update', u); };
  window.__valvaliaExportDir = function (dir) { show('export dir', dir); };
  window.__valvaliaShellChunk = function (id, chunk) { show('shell ' + id, chunk); };
  window.__valvaliaShellResult = function (id, payload) { show('shell ' + id + ' done', JSON.parse(payload)); };
  if (document.body) document.body.appendChild(box);
  else document.addEventListener('DOMContentLoaded', function () { document.body.appendChild(box); });
})();
