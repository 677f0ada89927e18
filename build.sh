#!/usr/bin/env bash
# Maven runs this at initialize: it installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied into target/aars, and builds the resource apk and R classes with aapt.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/gen target/assets
mkdir -p target/aar target/gen target/classes target/assets
cp -r src/main/assets/. $cap/assets/. target/assets/
res=() packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets --extra-packages "$packages" \
  -J target/gen -F target/app.ap_
# The app keeps its own committed R.java.
rm target/gen/ai/cybevik/app/R.java
