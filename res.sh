#!/bin/bash
# Links the app's, Capacitor's and each AAR's resources with aapt and puts each AAR's classes on
# the class path; writes BuildConfig (DEBUG = $1). Run by the build (pom.xml).
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/res
rm -rf "$out" && mkdir -p "$out/top/cytavio/game" target/classes
echo "package top.cytavio.game;
public final class BuildConfig { public static final boolean DEBUG = Boolean.parseBoolean(\"$1\"); }" \
  > "$out/top/cytavio/game/BuildConfig.java"
res=(-S src/main/res -S "$cap/res"); pkgs=
for aar in target/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$aar")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$d/res"); pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m -J "$out" -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" --auto-add-overlay \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk
