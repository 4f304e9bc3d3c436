// Stand-in for dsh, the local web server (one published version of it in the stand-in registry).
// node bin.js --version                  prints the package version
// node bin.js --profile web --patch F --host H --port P --no-open
//   serves HTTP on H:P (0 = a free port), prints http://H:PORT/ once it listens, runs until killed.
// GET / is a page that loads each bundle registered for the profile (DSH_HOME/profiles/<profile>/
// bundles.json, written by register-bundle.js) from profiles/<profile>/node_modules/<name>/; the
// patch file's "workspace:" setting (with ${VAR} taken from the env) is the workspace it shows.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');
const pkg = require('../package.json');

const args = process.argv.slice(2);
const opt = (name, dflt) => (args.indexOf('--' + name) >= 0 ? args[args.indexOf('--' + name) + 1] : dflt);
if (args.includes('--version')) {
  console.log(pkg.version);
  process.exit(0);
}

const profileDir = path.join(process.env.DSH_HOME || process.cwd(), 'profiles', opt('profile', 'web'));
let workspace = process.cwd();
const patch = opt('patch');
if (patch && fs.existsSync(patch)) {
  const m = /^workspace:\s*(.+)$/m.exec(fs.readFileSync(patch, 'utf8'));
  if (m) workspace = m[1].trim().replace(/\$\{(\w+)\}/g, (_, k) => process.env[k] || '');
}

function bundles() {
  try { return Object.keys(JSON.parse(fs.readFileSync(path.join(profileDir, 'bundles.json'), 'utf8'))); } catch (e) { return []; }
}

const esc = (s) => String(s).replace(/[&<>"]/g, (c) => '&#' + c.charCodeAt(0) + ';');

const server = http.createServer((req, res) => {
  const url = decodeURIComponent(req.url.split('?')[0]);
  if (url === '/') {
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    res.end('<!doctype html><html><head><meta charset="utf-8"><title>dsh</title>'
      + bundles().map((b) => '<script src="/bundles/' + esc(b) + '/client.js"></script>').join('')
      + '</head><body><h1>dsh ' + esc(pkg.version) + '</h1><p>workspace: ' + esc(workspace) + '</p></body></html>');
    return;
  }
  const m = /^\/bundles\/([^/]+)\/(.+)$/.exec(url);
  const base = m && path.join(profileDir, 'node_modules', m[1]);
  const file = base && path.join(base, m[2]);
  if (!file || !file.startsWith(base + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('not found');
    return;
  }
  res.writeHead(200, { 'Content-Type': file.endsWith('.js') ? 'text/javascript' : 'application/octet-stream' });
  fs.createReadStream(file).pipe(res);
});

const host = opt('host', '127.0.0.1');
server.listen(Number(opt('port', '0')), host, () => {
  console.log('http://' + host + ':' + server.address().port + '/');
});
