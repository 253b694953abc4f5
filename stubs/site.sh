#!/usr/bin/env bash
# Stand-in for the resource site: makes a sample site (a signing key, two signed ppm that chain
# SampleProduct 1.0.0 -> 1.1.0 -> 1.2.0, the manifests) into a folder and serves it on the host
# and port of resource.url in server_home/conf/delta_agent.properties.
# Usage: site.sh DIR [--make-only]
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 DIR [--make-only]" >&2; exit 2; }
conf="$(dirname "$0")/server_home/conf/delta_agent.properties"
url=$(sed -n 's/^resource\.url=//p' "$conf")
port=${url##*:}
d=$(mkdir -p "$1/sample" && cd "$1" && pwd)
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
ks=$tmp/signer.p12
keytool -genkeypair -alias signer -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Sample Patch Signer, O=Sample" -keystore "$ks" -storepass changeit 2>/dev/null
keytool -exportcert -alias signer -keystore "$ks" -storepass changeit -file "$d/sample-signer.cer" 2>/dev/null
hex=$(keytool -printcert -file "$d/sample-signer.cer" | sed -n 's/^Serial number: *//p')
serial=$(python3 -c "print(int('$hex', 16))")

entries=()
mkppm() { # base version, patch version, with EULA (optional)
  local n=SampleProduct-$1-$2.ppm w=$tmp/$1 eula="" files=(inf.xml lib/version.txt)
  mkdir -p "$w/lib"; echo "SampleProduct $2" > "$w/lib/version.txt"
  if [ -n "${3:-}" ]; then
    echo "Sample end user licence agreement of SampleProduct $2." > "$w/EULA.txt"
    eula="<eula code=\"EULA01\" file=\"EULA.txt\">SampleProduct $2 licence agreement</eula>"
    files+=(EULA.txt)
  fi
  echo "<inf>$eula</inf>" > "$w/inf.xml"
  local args=(); for f in "${files[@]}"; do args+=(-C "$w" "$f"); done
  jar --create --no-manifest --file "$d/sample/$n" "${args[@]}"
  jarsigner -keystore "$ks" -storepass changeit "$d/sample/$n" signer >/dev/null 2>&1
  local sum; sum=$(sha512sum "$d/sample/$n" | cut -d' ' -f1)
  entries+=("{\"file_name\":\"$n\",\"base_version\":\"$1\",\"patch_version\":\"$2\",\"patch_type\":\"Security\",\"checksum\":\"$sum\",\"url\":\"$url/sample/$n\",\"edition\":\"Professional\"}")
}
mkppm 1.0.0 1.1.0
mkppm 1.1.0 1.2.0 eula

cert="{\"data\":[{\"certificate_name\":\"sample-signer\",\"cert_url\":\"$url/sample-signer.cer\",\"status\":\"active\",\"serial_number\":\"$serial\"}]}"
echo "$cert" > "$d/certificate.manifest"
echo "$cert" > "$d/sample/sample-certificate.manifest"
echo '{"data":[{"product_name":"SampleProduct","location":"sample/sample.manifest"}]}' > "$d/product.manifest"
(IFS=,; echo "{\"data\":[${entries[*]}]}") > "$d/sample/sample.manifest"
echo "Resource site made in $d (signer serial $serial)"

[ "${2:-}" = "--make-only" ] && exit 0
trap - EXIT; rm -rf "$tmp"
echo "Serving $url"
exec python3 -m http.server --bind 127.0.0.1 --directory "$d" "$port"
