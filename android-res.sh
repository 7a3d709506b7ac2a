#!/usr/bin/env bash
# Android resources without the Android SDK or Gradle, for Robolectric tests.
# Unpacks the AARs that Maven copied, puts their classes into the class output
# directory, links the app's and the AARs' resources with Debian's aapt (v1)
# into one resources package (.ap_) plus the app's R.java, and writes an R class
# for each library package with just the symbols of that library's R.txt.
# usage: android-res.sh <dir-of-.aar-files> <classes-dir> <app-manifest> <app-res-dir> <R-java-out-dir> <ap_-out-file> [<assets-dir>]
set -euo pipefail
aars=$1 classes=$2 manifest=$3 res=$4 gen=$5 apk=$6 assets=${7:-}
# the android package to link against: Debian's framework-res.apk (API 29), or a dir
# with AndroidManifest.xml and resources.arsc taken from a robolectric android-all jar
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
framework_api=${ANDROID_FRAMEWORK_API:-29}
if ! command -v aapt >/dev/null || [ ! -e "$framework" ]; then
  echo "android-res.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
extract() { # zip file, destination dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
# Rewrites what aapt 10 (v1) cannot read, in a res dir that is our own copy.
sanitize() {
  local r=$1
  # resources for API levels above the framework that aapt links against
  local q
  for q in "$r"/*-v[0-9]*; do
    [[ $q =~ -v([0-9]+)(-|$) ]] && [ "${BASH_REMATCH[1]}" -gt "$framework_api" ] && rm -rf "$q"
  done
  # AAPT2-only syntax in values: <id name="x"/>, a format on a re-declared android: attr,
  # a fraction given as a dimen
  find "$r" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"( */>|></id>)#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # a reference @id/x to an id that is declared further down (aapt v1 wants @+id/x)
  find "$r" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  # AAPT2 <macro>s (material 1.7+): expand each @macro/x in place, drop the definitions
  if grep -rq '<macro ' "$r"; then
    grep -rh '<macro ' "$r" | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">(.*?)<\/macro>/g' > "$r.macros"
    find "$r" -name '*.xml' -print0 | xargs -0 perl -i -pe '
      BEGIN { open my $m, "<", shift @ARGV; while (<$m>) { chomp; my ($k, $v) = split /\t/, $_, 2; $M{$k} = $v } }
      s/\s*<macro name="[^"]+">.*?<\/macro>//g; s/\@macro\/([A-Za-z0-9_.]+)/exists $M{$1} ? $M{$1} : "\@macro\/$1"/ge' "$r.macros"
  fi
}

work=$(dirname "$apk")/aapt-work
rm -rf "$work" "$gen"; mkdir -p "$work/symbols" "$gen" "$classes"
if [ -d "$framework" ]; then
  (cd "$framework" && jar cf0M "$work/framework-res.apk" AndroidManifest.xml resources.arsc)
  framework=$work/framework-res.apk
fi

# the app's res, staged: aapt v1 has no res/navigation type, so nav graphs become xml resources
mkdir -p "$work/app"; cp -r "$res" "$work/app/res"
navs=()
if [ -d "$work/app/res/navigation" ]; then
  mkdir -p "$work/app/res/xml"
  for f in "$work/app/res/navigation"/*.xml; do navs+=("$(basename "$f" .xml)"); mv "$f" "$work/app/res/xml/"; done
  rmdir "$work/app/res/navigation"
  find "$work/app/res" -name '*.xml' -exec sed -i 's#@navigation/#@xml/#g' {} +
fi
sanitize "$work/app/res"
args=(-S "$work/app/res")
if [ -n "$assets" ] && [ -d "$assets" ]; then args+=(-A "$assets"); fi

for aar in "$aars"/*.aar; do
  d=$work/$(basename "$aar" .aar)
  extract "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$classes"; fi
  done
  if [ -d "$d/res" ]; then sanitize "$d/res"; args+=(-S "$d/res"); fi
  # a library whose R.txt is not empty has code that reads its own R class
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    cat "$d/R.txt" >> "$work/symbols/$pkg"
  fi
done
rm -f "$classes/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${args[@]}" -I "$framework" \
  -J "$gen" --output-text-symbols "$work" -F "$apk"

# the app's R.navigation, as aliases of the xml resources the nav graphs became
if [ ${#navs[@]} -gt 0 ]; then
  app_r=$(find "$gen" -name R.java)
  nav_class="    public static final class navigation {"
  for n in "${navs[@]}"; do nav_class+=$'\n'"        public static final int $n = xml.$n;"; done
  nav_class+=$'\n'"    }"
  { sed '$d' "$app_r"; printf '%s\n}\n' "$nav_class"; } > "$app_r.new" && mv "$app_r.new" "$app_r"
fi

for f in "$work"/symbols/*; do
  pkg=$(basename "$f")
  out=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$1 " " $2 " " $3] = v; next }
    { k = $1 " " $2 " " $3 }
    !(k in val) || (k in done) { next }
    { done[k] = 1
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n" }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      print "}"
    }' "$work/R.txt" "$f" > "$out"
done
echo "android-res.sh: $(ls "$work"/symbols | wc -l) library R classes, resources in $apk"
