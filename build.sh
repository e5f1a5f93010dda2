#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of the artifacts copied to target/deps into
# target/classes (androidx.test's monitor into target/test-classes), and links the app's, Capacitor's
# and the AARs' resources and assets with Debian's aapt into target/app.apk, which Robolectric loads,
# writing their R classes to target/gen.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/res $t/gen
mkdir -p $t/classes $t/test-classes $t/aar $t/res $t/gen
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for f in $t/deps/*; do
  name=$(basename "${f%.*}")
  out=$t/classes
  [[ $name == monitor-* ]] && out=$t/test-classes
  if [[ $f == *.jar ]]; then
    unzip -qo "$f" -x 'META-INF/*' -d $out
    continue
  fi
  unzip -qo "$f" -d $t/aar/$name
  for jar in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $out
  done
  if [ -d $t/aar/$name/res ]; then
    cp -r $t/aar/$name/res $t/res/$name
    res+=(-S $t/res/$name)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml)
  fi
done
# This aapt (API 29) wants <item type="id"> for <id>, and knows no android:lStar (API 31).
find $t/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/app.apk -J $t/gen --extra-packages $packages
# The app's R is src/main/java/com/jalmeza/app/R.java.
rm $t/gen/com/jalmeza/app/R.java
# androidx.core reads ColorStateListItem_android_lStar, which went with the attribute.
sed -i 's/^\(.*\) ColorStateListItem_lStar\( *=.*\)$/&\n\1 ColorStateListItem_android_lStar\2/' $t/gen/androidx/core/R.java
