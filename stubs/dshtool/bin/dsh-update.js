// Stand-in for the runtime bundle's updater (bin/dsh-update.js). Instead of the network package
// registry it installs dsh from the folder named by the env setting DSH_REGISTRY, which holds one
// subfolder per published version (package.json with its version, lib/bin.js).
// Usage: node dsh-update.js --install-latest | --check | --update | --cleanup
// DSHTOOL_ROOT is the unpacked bundle; versions go to DSHTOOL_ROOT/versions/<v>, and
// DSHTOOL_ROOT/active.json names the active one. Prints one JSON object a line.
'use strict';
const fs = require('fs');
const path = require('path');

const root = process.env.DSHTOOL_ROOT || path.resolve(__dirname, '..');
const registry = process.env.DSH_REGISTRY;
const activeJson = path.join(root, 'active.json');
const say = (o) => console.log(JSON.stringify(o));

function fail(msg) {
  console.error('dsh-update: ' + msg);
  process.exit(1);
}

function newer(a, b) {
  const x = String(a).split('.').map(Number), y = String(b).split('.').map(Number);
  for (let i = 0; i < Math.max(x.length, y.length); i++) {
    if ((x[i] || 0) !== (y[i] || 0)) return (x[i] || 0) > (y[i] || 0);
  }
  return false;
}

/** The newest published version: { version, dir }. */
function latest() {
  if (!registry || !fs.existsSync(registry)) fail('no registry at ' + registry);
  let best = null;
  for (const name of fs.readdirSync(registry)) {
    const dir = path.join(registry, name);
    let pkg;
    try { pkg = JSON.parse(fs.readFileSync(path.join(dir, 'package.json'), 'utf8')); } catch (e) { continue; }
    if (pkg.version && (!best || newer(pkg.version, best.version))) best = { version: pkg.version, dir };
  }
  if (!best) fail('no version published in ' + registry);
  return best;
}

function current() {
  try { return JSON.parse(fs.readFileSync(activeJson, 'utf8')).version || null; } catch (e) { return null; }
}

function files(dir, rel = '') {
  return fs.readdirSync(path.join(dir, rel), { withFileTypes: true }).flatMap((e) =>
    e.isDirectory() ? files(dir, path.join(rel, e.name)) : [path.join(rel, e.name)]);
}

function install(pkg) {
  const versionDir = path.join('versions', pkg.version);
  const dest = path.join(root, versionDir, 'lib/node_modules/@deepseek-ai/dsh');
  fs.rmSync(path.join(root, versionDir), { recursive: true, force: true });
  const list = files(pkg.dir);
  list.forEach((f, i) => {
    fs.mkdirSync(path.dirname(path.join(dest, f)), { recursive: true });
    fs.copyFileSync(path.join(pkg.dir, f), path.join(dest, f));
    say({ phase: 'download', pct: Math.round((i + 1) * 100 / list.length) });
  });
  fs.writeFileSync(activeJson, JSON.stringify({ version: pkg.version, dir: versionDir }));
  say({ ok: true, version: pkg.version, activated: true });
}

function check() {
  const pkg = latest(), cur = current();
  say({ current: cur, latest: pkg.version, updateAvailable: !cur || newer(pkg.version, cur) });
}

switch (process.argv[2]) {
  case '--install-latest':
    install(latest());
    break;
  case '--check':
    check();
    break;
  case '--update': {
    const cur = current(), pkg = latest();
    if (!cur || newer(pkg.version, cur)) install(pkg);
    else check();
    break;
  }
  case '--cleanup': {
    const keep = current();
    const versions = path.join(root, 'versions');
    const removed = fs.existsSync(versions) ? fs.readdirSync(versions).filter((v) => v !== keep) : [];
    removed.forEach((v) => fs.rmSync(path.join(versions, v), { recursive: true, force: true }));
    say({ removed });
    break;
  }
  default:
    fail('unknown action ' + process.argv[2]);
}
