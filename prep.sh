# Resolves the androidx AARs with Ivy (path to ivy.jar in $1), unpacks their classes into
# target/classes, makes R and target/res.apk with aapt, and writes Robolectric's test config.
set -e
stamp=target/prep.stamp
if [ -f $stamp ] && [ -z "$(find ivy.xml prep.sh src/main/res src/main/AndroidManifest.xml -newer $stamp)" ]; then exit 0; fi
rm -rf target/lib target/aar target/gen
java -jar "$1" -ivy ivy.xml -confs default -retrieve "target/lib/[organisation]_[artifact]-[revision].[ext]"
mkdir -p target/aar target/classes target/gen target/test-classes/com/android/tools
res="" pkgs=""
for a in target/lib/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" '*.class' 'META-INF/*.kotlin_module' -d target/classes || [ $? = 11 ]; }
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$d/res/values/values.xml"
  fi
  [ -d "$d/res" ] && res="$res -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
for j in target/lib/*.jar; do unzip -qo "$j" '*.class' 'META-INF/*.kotlin_module' -d target/classes || [ $? = 11 ]; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -J target/gen -F target/res.apk
javac -nowarn -d target/classes $(find target/gen -name '*.java')
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/res.apk
android_custom_package=com.belvetec.ang
END
touch $stamp
