#!/usr/bin/env bash
# Starts Keycloak 26.2.5 (start-dev) with the brevo email sender provider and the stand-ins' realm
# (stubs/realm-security.json). Run it after "mvn -B install". Settings, with their defaults:
# KC_PORT (8080), KC_BOOTSTRAP_ADMIN_USERNAME / KC_BOOTSTRAP_ADMIN_PASSWORD (admin / admin),
# BREVO_URL (the stand-in, http://localhost:8090/v3), BREVO_API_KEY (stub-api-key),
# BREVO_MODE (enabled), BREVO_FROM (keycloak@example.org). Other arguments go to kc.sh, for example
# --spi-email-sender-brevo-email-subject-prefix=[KC].
set -euo pipefail
cd "$(dirname "$0")"
KC_VERSION=26.2.5
KC_DIR=target/keycloak-$KC_VERSION
if [ ! -d "$KC_DIR" ]; then
	mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory=target
fi
cp 001_brevo/target/acc-brevo-*.jar 002_provider/target/acc-keycloak-brevo-*.jar "$KC_DIR/providers/"
mkdir -p "$KC_DIR/data/import"
cp stubs/realm-security.json "$KC_DIR/data/import/"
export KC_BOOTSTRAP_ADMIN_USERNAME=${KC_BOOTSTRAP_ADMIN_USERNAME:-admin}
export KC_BOOTSTRAP_ADMIN_PASSWORD=${KC_BOOTSTRAP_ADMIN_PASSWORD:-admin}
exec "$KC_DIR/bin/kc.sh" start-dev --import-realm --http-port="${KC_PORT:-8080}" \
	--spi-email-sender-provider=brevo \
	--spi-email-sender-brevo-url="${BREVO_URL:-http://localhost:8090/v3}" \
	--spi-email-sender-brevo-api-key="${BREVO_API_KEY:-stub-api-key}" \
	--spi-email-sender-brevo-mode="${BREVO_MODE:-enabled}" \
	--spi-email-sender-brevo-from="${BREVO_FROM:-keycloak@example.org}" "$@"
