-- Configuration for Debian's prosody as the chat server of the tests and the app run:
-- 127.0.0.1:5222 without TLS, in-band registration on, accounts kept under /tmp/prosody-test.
-- The group host mcast.cmms.test is the replacement group service stubs/mcast/McastComponent.java,
-- which connects on 127.0.0.1:5347.
-- Start: mkdir -p /tmp/prosody-test && prosody --config stubs/prosody/prosody.cfg.lua -F

pidfile = "/tmp/prosody-test/prosody.pid"
data_path = "/tmp/prosody-test"
log = { info = "/tmp/prosody-test/prosody.log"; error = "*console" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
component_ports = { 5347 }
component_interfaces = { "127.0.0.1" }
http_ports = { }
https_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "version"; "uptime"; "time"; "ping";
	"register"; "lastactivity"; "offline";
}
modules_disabled = { "s2s"; "tls"; "http"; "posix"; }

allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
certificates = "/tmp/prosody-test"

VirtualHost "cmms.test"

Component "mcast.cmms.test"
	component_secret = "mcastsecret"
	validate_from_addresses = false
