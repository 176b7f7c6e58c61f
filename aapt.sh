#!/bin/sh
# Unpacks the AAR dependencies and makes R for the app and its libraries.
set -e
T=target
mkdir -p $T/aarx $T/classes $T/generated-sources/r
RES=""; PKGS=""
for a in $T/aar/*.aar; do
  d=$T/aarx/$(basename $a .aar)
  mkdir -p $d && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay --extra-packages ${PKGS#:} -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
