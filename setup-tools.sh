#!/bin/sh
# Host tools the Maven build calls: aapt and framework-res.apk from Debian, unzip for the .aar files.
# Needs root; does nothing when they are there.
set -e
if [ -x /usr/bin/aapt ] && [ -f /usr/share/android-framework-res/framework-res.apk ] && [ -x /usr/bin/unzip ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip
