#!/usr/bin/env bash
# Starts the player from the install that the build assembled (runtime/target/install); builds nothing.
#
#   ./run.sh [--dir DIR] [--proxy PORT] [launcher arguments...]
#
#   --dir DIR     working folder (env PLAYER_DIR; default ~/dalnonor-player): the program writes
#                 downloads/, albumArtworks/ and its DB folders there; it also holds workspace/
#                 (the -data default) and configuration/ (this instance's OSGi configuration).
#                 Give each instance that runs at the same time its own folder.
#   --proxy PORT  send the program's HTTP through 127.0.0.1:PORT (env PLAYER_PROXY_PORT).
#   Other arguments go to the launcher and the program, e.g. -pluginCustomization FILE, -data DIR,
#   -clean. Without -pluginCustomization, stubs/starthost/plugin_customization.ini is passed.
#
# Without $DISPLAY it runs under Xvfb (xvfb-run). Without /dev/snd it sets ALSA_CONFIG_PATH to the
# sound card stand-in stubs/alsa/asound.conf. Web pages open in the browser stand-in stubs/browser.
set -e
here=$(cd "$(dirname "$0")" && pwd)
install=$here/runtime/target/install
dir=${PLAYER_DIR:-$HOME/dalnonor-player}
port=${PLAYER_PROXY_PORT:-}
while [ $# -gt 0 ]; do
	case "$1" in
		--dir) dir=$2; shift 2 ;;
		--proxy) port=$2; shift 2 ;;
		*) break ;;
	esac
done

launcher=$(ls "$install"/plugins/org.eclipse.equinox.launcher_*.jar 2>/dev/null | head -1)
if [ -z "$launcher" ]; then
	echo "No install in $install: build it first (see README)." >&2
	exit 1
fi
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)

# A writable configuration per working folder, started afresh when the install's config.ini changed.
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
if ! cmp -s "$install/configuration/config.ini" "$dir/configuration/config.ini"; then
	rm -rf "$dir/configuration"
	mkdir -p "$dir/configuration"
	cp "$install/configuration/config.ini" "$dir/configuration/"
fi

data=(-data "$dir/workspace")
# The start host stand-in (this machine), unless the caller's own customization file sets it.
custom=(-pluginCustomization "$here/stubs/starthost/plugin_customization.ini")
for arg in "$@"; do
	[ "$arg" = -data ] && data=()
	[ "$arg" = -pluginCustomization ] && custom=()
done
vmargs=()
# org.eclipse.core.net would otherwise clear the proxy settings at its start.
[ -n "$port" ] && vmargs+=(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dorg.eclipse.net.core.enableProxyService=false)
[ -e /dev/snd ] || export ALSA_CONFIG_PATH=$here/stubs/alsa/asound.conf
# The web browser stand-in records each URL the program opens in $BROWSER_LOG (default ./browser-urls.txt).
export PATH=$here/stubs/browser:$PATH

xvfb=()
[ -z "$DISPLAY" ] && xvfb=(xvfb-run -a -s "-screen 0 1280x1024x24")

cd "$dir"
# Exit code 23 asks for a restart (as after Help > Search for Updates), which the launcher leaves to its caller.
while :; do
	rc=0
	"${xvfb[@]}" "$JAVA_HOME/bin/java" "${vmargs[@]}" -cp "$launcher" org.eclipse.equinox.launcher.Main \
		-install "$install" -configuration "$dir/configuration" "${data[@]}" "${custom[@]}" -consoleLog "$@" || rc=$?
	[ $rc = 23 ] || exit $rc
done
