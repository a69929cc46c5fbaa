#!/usr/bin/env bash
# Quick compile check of the main sources (aapt R, kotlinc, javac) into a private temp dir.
# Needs one `mvn generate-sources` run first. Prints the compilers' errors.
set -u
base=$(cd "$(dirname "$0")/.." && pwd); t=$base/target
out=$(mktemp -d /tmp/kc.XXXXXX); mkdir -p "$out/r" "$out/k" "$out/j"
res=(); pk=()
for d in "$t"/aar-exploded/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p"); fi
done
echo "== aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pk[*]}")" -J "$out/r" -F "$out/app.ap_" 2>&1 | grep -v '^\s*$' | head -60
cp=$t/classes:$(cat "$t/cp-main.txt")
echo "== kotlinc"
java -Xmx2g -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 \
  -Xskip-metadata-version-check -nowarn -Xnullability-annotations=@android.annotation:warn -Xnullability-annotations=@android.support.annotation:warn -cp "$cp" -d "$out/k" \
  -Xplugin="$t/kplugins/android-extensions.jar" -P plugin:org.jetbrains.kotlin.android:package=ai.fxt.app \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$base/src/main/res" \
  "$base/src/main/java" "$base/stubs/lib" "$out/r" 2>&1 | sed "s|$base/||"
if [ "${KC_JAVAC:-1}" = 1 ]; then
  echo "== javac"
  find "$base/src/main/java" "$base/stubs/lib" "$out/r" -name '*.java' > "$out/srcs"
  javac -nowarn -encoding UTF-8 -source 1.8 -target 1.8 -cp "$out/k:$cp" -d "$out/j" @"$out/srcs" 2>&1 | grep -v '^Note:\|^warning: \[options\]' | sed "s|$base/||" | head -150
fi
rm -rf "$out"
