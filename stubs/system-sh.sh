#!/bin/sh
# Stand-in for the device's /system/bin: links its sh and command-line tools (ls, cat, sleep, ...)
# to this machine's ones in /bin, leaving entries already there (needs root).
mkdir -p /system/bin
for f in /bin/*; do [ -e "/system/bin/${f##*/}" ] || [ -L "/system/bin/${f##*/}" ] || ln -s "$f" /system/bin/; done
