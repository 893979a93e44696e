#!/bin/bash -e
cd target
mkdir -p r
for a in dependency/*.aar; do
    d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes
    p=$p:$(grep -om1 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    [ ! -d $d/res ] || s="$s -S $d/res"
done
sed -i 's/<id name=/<item type="id" name=/; s/format="[a-z]*" name="android:/name="android:/' dependency/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages ${p#:} -M ../src/main/AndroidManifest.xml -S ../src/main/res $s \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -d classes $(find r -name '*.java')
