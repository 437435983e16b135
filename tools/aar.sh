#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs' jars onto the class paths, then writes
# R classes for the app and every library with aapt and compiles them into target/classes.
set -euo pipefail
T=target X=target/aarx G=target/generated-sources/r
mkdir -p $X $T/classes $T/test-classes
S=() P=()
for aar in $T/aar/*/*.aar; do
  d=$X/$(basename "$aar" .aar) out=$T/classes
  [[ $aar == */test/* ]] && out=$T/test-classes
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
      -e 's#</id>#</item>#g' -e 's#<attr name="android:lStar"/>##g' {} +
  fi
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf $G && mkdir -p $G
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${P[*]}")"
# aapt leaves out a few symbols the libraries' R.txt name (android:lStar, colours API 29 lacks): add them.
python3 - $G $X <<'PY'
import glob, os, re, sys
g, x = sys.argv[1:]
for rtxt in glob.glob(x + '/*/R.txt'):
    pkg = re.search(r'package="([^"]+)"', open(os.path.dirname(rtxt) + '/AndroidManifest.xml').read())
    path = g + '/' + pkg.group(1).replace('.', '/') + '/R.java'
    if not os.path.getsize(rtxt) or not os.path.exists(path): continue
    src = open(path).read()
    for line in open(rtxt):
        kind, typ, name, val = line.split(None, 3)
        if kind != 'int': continue
        head = '    public static final class %s {\n' % typ
        if head not in src: src = src.rstrip()[:-1] + head + '    }\n}\n'
        body = src.split(head, 1)[1].split('\n    }', 1)[0]
        if not re.search(r'\b%s\s*=' % name, body):
            src = src.replace(head, head + '        public static final int %s=%s;\n' % (name, val.strip()), 1)
    open(path, 'w').write(src)
PY
javac -nowarn -encoding UTF-8 -d $T/classes $(find $G -name '*.java')
