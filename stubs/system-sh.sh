#!/bin/sh
# Stand-in for the device's /system/bin/sh: links it to this machine's sh (needs root).
[ -e /system/bin/sh ] || { mkdir -p /system/bin && ln -s "$(command -v sh)" /system/bin/sh; }
