#!/usr/bin/env bash
# Unpacks the AARs Maven copied (target/aar/main, target/aar/test) and links the app's resources
# with Debian's aapt v1, as shared/android-build.md describes. Run by Maven in generate-sources.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar/x" "$t/generated-sources/aapt" "$t/aapt"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/aapt"
res_args=(-S src/main/res)
packages=()
for scope in main test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy also holds the runtime AARs: those are unpacked once, with main.
    [ "$scope" = test ] && [ -e "$t/aar/main/$(basename "$aar")" ] && continue
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$scope" = main ] || continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$x/res")
    fi
    if [ -s "$x/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
# The app's own R is the checked-in src/main/java/com/dormerex/pilotplugin/R.java: drop aapt's,
# after checking that the resources the project ships kept the ids written there.
gen=$t/generated-sources/aapt/com/dormerex/pilotplugin/R.java
for name in $(sed -n 's/.*public static int \([a-z_]*\) = .*/\1/p' src/main/java/com/dormerex/pilotplugin/R.java); do
  want=$(sed -n "s/.*public static int $name = \([0-9]*\);.*/\1/p" src/main/java/com/dormerex/pilotplugin/R.java)
  got=$(sed -n "s/.*public static final int $name=\(0x[0-9a-f]*\);.*/\1/p" "$gen")
  if [ -n "$got" ] && [ $((got)) -ne "$want" ]; then
    echo "resource id drift: $name is $got, R.java says $want" >&2; exit 1
  fi
done
rm "$gen"
