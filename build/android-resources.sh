#!/bin/sh
# Build step that Maven runs before compiling: puts the AARs' classes on the class paths, links the
# app's resources with those of the AARs through Debian's aapt, and writes Robolectric's config.
set -e
t=target
for a in $t/aar/*.aar $t/aar-test/*.aar; do unzip -qo "$a" -d "${a%.aar}"; done
for j in $t/aar/*/classes.jar; do unzip -qo "$j" -d $t/classes; done
for j in $t/aar-test/*/classes.jar; do unzip -qo "$j" -d $t/test-classes; done

# Each AAR's res/, and an R class for each AAR package whose R the sources do not hold already.
res=""; pkgs=""
for d in $t/aar/*/; do
  # aapt2's short form <id name="x"/> is <item type="id" name="x"/> to this aapt.
  [ -d "$d/res" ] && res="$res -S $d/res" && sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/*.xml
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  case "$p" in androidx.recyclerview|androidx.cardview) ;; *) pkgs="$pkgs:$p" ;; esac
done
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r $t/assets
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  --auto-add-overlay --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
rm -rf $t/generated-sources/r/com/normevex $t/generated-sources/r/androidx/recyclerview

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_custom_package=com.normevex.alertaudioapp
END
