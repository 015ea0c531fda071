#!/usr/bin/env bash
# Puts the classes of each AAR on the class path (target/classes, or target/test-classes for the
# test-only ones), makes R and target/resources.ap_ with Debian's aapt, and makes the key of the
# stand-in Core server (target/core.jks, which the app's runs also trust).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-x
unpack() { # aar, destination
  local x=$t/aar-x/$(basename "$1" .aar)
  rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$2" 
  done
  true
}
res=(); pkgs=()
for a in $t/aar/*.aar; do
  unpack "$a" $t/classes
  x=$t/aar-x/$(basename "$a" .aar)
  case $(basename "$a") in
    com.android.support.*|com.google.android.gms.*)
      [ -d "$x/res" ] && res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)");;
  esac
done
for a in $t/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$a")" ] || unpack "$a" $t/test-classes
done
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
[ -f $t/core.jks ] || keytool -genkeypair -alias core -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
  -keystore $t/core.jks -storetype JKS -storepass changeit -keypass changeit
