#!/usr/bin/env bash
# Builds the app and runs its tests: installs aapt and the framework resources where missing, and the
# replacement server's npm packages (stubs/), picks a JDK of 21 or newer for the tests, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq && $SUDO apt-get install -y -qq aapt android-framework-res
fi
[ -d stubs/node_modules ] || npm ci --prefix stubs --no-audit --no-fund
jvm=""
for j in /usr/lib/jvm/*/bin/java; do
  v=$("$j" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p')
  if [ -n "$v" ] && [ "${v%%.*}" -ge 21 ]; then jvm="$j"; break; fi
done
[ -n "$jvm" ] || { echo "run-tests: no JDK of 21 or newer under /usr/lib/jvm" >&2; exit 1; }
exec mvn -B test -Dtest.jvm="$jvm" "$@"
