// Registers a UI bundle with a dsh profile: node register-bundle.js <profileDir> <name> <pluginRoot>
// Records it in <profileDir>/bundles.json (idempotent) and prints what it did.
'use strict';
const fs = require('fs');
const path = require('path');

const [profileDir, name, pluginRoot] = process.argv.slice(2);
if (!profileDir || !name || !pluginRoot) {
  console.error('usage: node register-bundle.js <profileDir> <name> <pluginRoot>');
  process.exit(2);
}
const file = path.join(profileDir, 'bundles.json');
let bundles = {};
try { bundles = JSON.parse(fs.readFileSync(file, 'utf8')); } catch (e) { /* none yet */ }
if (bundles[name] && bundles[name].root === pluginRoot) {
  console.log('bundle ' + name + ' already registered → ' + pluginRoot);
} else {
  bundles[name] = { root: pluginRoot };
  fs.mkdirSync(profileDir, { recursive: true });
  fs.writeFileSync(file, JSON.stringify(bundles, null, 2) + '\n');
  console.log('registered bundle ' + name + ' → ' + pluginRoot + ' in ' + file);
}
