#!/bin/sh
# Starts the app under Robolectric (its host) with the servers it talks to, all on 127.0.0.1, and
# prints the screens it goes through ("screen: ...", "registered: ...", "chat connected: ...", "rests at: ...").
#   ./run-app.sh            a signed-in start of alice: CMS -> SIP and chat accounts -> main tabs, registered
#   ./run-app.sh --first    a first start: permissions -> the login screen of the configured flow
# Servers: the CMS replacement (stubs/cms-server) on CMS_PORT (8080, where R.string.cms points);
# kamailio with stubs/kamailio/kamailio.cfg moved to SIP_PORT (5060), the SIP server the CMS hands
# out; prosody (stubs/prosody) on 5222 for the chat part: the CMS registers alice there at her sign-in
# and hands out that chat account. The CMMS replacement is not started: the default configuration
# has cmms_enable=0 (only the CMMS brandings use it).
# Needs: Java 17, Maven with the build's dependencies, kamailio, prosody, xvfb-run.
cd "$(dirname "$0")" || exit 1
CMS_PORT=${CMS_PORT:-8080}
SIP_PORT=${SIP_PORT:-5060}
run=$(mktemp -d /tmp/run-app.XXXXXX)
pids=""
stop() {
	for p in $pids; do
		pkill -P "$p" 2>/dev/null
		kill "$p" 2>/dev/null
	done
	wait 2>/dev/null
}
trap stop EXIT INT TERM

java stubs/cms-server/CmsServer.java --port "$CMS_PORT" --user alice:alicepw:+15550002001 \
	--sip-host 127.0.0.1 --sip-port "$SIP_PORT" --xmpp-host 127.0.0.1 --xmpp-port 5222 > "$run/cms.log" 2>&1 &
pids="$pids $!"
sed "s/127.0.0.1:5060/127.0.0.1:$SIP_PORT/" stubs/kamailio/kamailio.cfg > "$run/kamailio.cfg"
kamailio -f "$run/kamailio.cfg" -Y "$run" -DD -E > "$run/kamailio.log" 2>&1 &
pids="$pids $!"
mkdir -p /tmp/prosody-test
prosody --config stubs/prosody/prosody.cfg.lua -F > "$run/prosody.log" 2>&1 &
pids="$pids $!"
sleep 3

signin="-Dapphost.user=alice -Dapphost.phone=+15550002001 -Dapphost.cms=http://127.0.0.1:$CMS_PORT"
[ "$1" = "--first" ] && signin=""
echo "logs: $run"
xvfb-run -a ${MVN:-mvn} -B -ntp test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false $signin \
	2> "$run/app.err" | tee "$run/app.log" | grep -E '^(screen|registered|chat connected|rests at):'
