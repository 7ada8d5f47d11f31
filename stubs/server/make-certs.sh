#!/bin/sh
# Test certificates for the local server stand-in (stands in for the real servers' certificates):
# a test CA, a server certificate for every host name the app reaches, a PKCS12 keystore and a
# truststore. The CA certificate is also the app's bundled CA (src/main/res/raw/ca.crt, ca_api.crt).
# Run from anywhere; writes into the folder of this script. Password of both stores: changeit
# Validity: 20 years from 2025-01-01 (a fixed start, so a machine clock a little behind still accepts them).
set -e
cd "$(dirname "$0")"

START=20250101000000Z
END=20450101000000Z

rm -rf ca.tmp && mkdir ca.tmp && touch ca.tmp/index.txt && echo 01 > ca.tmp/serial
cat > ca.tmp/openssl.cnf <<'EOF'
[ca]
default_ca = test_ca

[test_ca]
database = ca.tmp/index.txt
new_certs_dir = ca.tmp
serial = ca.tmp/serial
default_md = sha256
policy = any_name
unique_subject = no
copy_extensions = none

[any_name]
commonName = supplied

[ca_ext]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash

[server_ext]
basicConstraints = CA:FALSE
keyUsage = critical,digitalSignature,keyEncipherment
extendedKeyUsage = serverAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid,issuer
subjectAltName = DNS:www.vendor.example,DNS:ppe.vendor.example,DNS:api.audit-server.example,DNS:login.microsoftonline.com,DNS:outlook.office365.com,DNS:api.office.com,DNS:autodiscover.vendor.example,DNS:mail.vendor.example,DNS:vendor.example,DNS:autodiscover-s.outlook.com,DNS:autodiscover.outlook.com,DNS:localhost,IP:127.0.0.1
EOF

# Test CA: RSA 2048, self-signed, CN "Secure Mail Test CA"
openssl req -new -newkey rsa:2048 -nodes -keyout test-ca.key -out ca.tmp/ca.csr \
    -subj "/CN=Secure Mail Test CA"
openssl ca -batch -notext -config ca.tmp/openssl.cnf -selfsign -keyfile test-ca.key \
    -startdate $START -enddate $END -extensions ca_ext \
    -in ca.tmp/ca.csr -out test-ca.crt

# Server key and certificate signed by the test CA
openssl req -new -newkey rsa:2048 -nodes -keyout server.key -out ca.tmp/server.csr \
    -subj "/CN=www.vendor.example"
openssl ca -batch -notext -config ca.tmp/openssl.cnf -cert test-ca.crt -keyfile test-ca.key \
    -startdate $START -enddate $END -extensions server_ext \
    -in ca.tmp/server.csr -out server.crt
rm -rf ca.tmp

# Keystore for the server: key + certificate + CA chain
openssl pkcs12 -export -name server -inkey server.key -in server.crt -certfile test-ca.crt \
    -out server.p12 -passout pass:changeit

# Truststore holding the CA certificate (for -Djavax.net.ssl.trustStore)
rm -f truststore.p12
keytool -importcert -noprompt -alias secure-mail-test-ca -file test-ca.crt \
    -keystore truststore.p12 -storetype PKCS12 -storepass changeit

# The app's bundled CA certificates
mkdir -p ../../src/main/res/raw
cp test-ca.crt ../../src/main/res/raw/ca.crt
cp test-ca.crt ../../src/main/res/raw/ca_api.crt
