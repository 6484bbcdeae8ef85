#!/usr/bin/env bash
# Run by Maven: unpacks the AARs' classes, links all resources into target/app.ap_ and target/r.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
mkdir -p flat classes
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res ]; then aapt2 compile --dir $dir/res -o flat/${dir#aar/}.zip; fi
done
aapt2 compile --dir $cap/res -o flat/capacitor.zip
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml -A ../src/main/assets -A $cap/assets \
  --java r --custom-package com.getcapacitor.android -o app.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.coordinatorlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  flat/*.zip -R app.zip
