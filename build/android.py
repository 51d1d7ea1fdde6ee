#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources).

1. Unpacks each AAR that maven-dependency-plugin copied under target/aars/<group>_<artifact>/:
   classes.jar and libs/*.jar into target/classes (test libraries into target/test-classes).
2. Links src/main/res with every AAR's res using Debian's aapt against framework-res.apk:
   target/resources.ap_ (read by Robolectric) and the library R classes under
   target/generated-sources/aapt. The committed com/solbevio/meallog/R.java stands.
aapt links against API 29, so copies of the inputs drop android:lStar and
android:dataExtractionRules and turn aapt2's <id name="x"/> into <item type="id" name="x"/>.
"""
import io, os, re, shutil, subprocess, sys, zipfile

TARGET = "target"
AARS = os.path.join(TARGET, "aars")
RES_COPY = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_LIBS = ("androidx.test", "androidx.compose.ui_ui-test")
STAMP = os.path.join(TARGET, "classes", ".aars-unpacked")


def clean_xml(text):
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = re.sub(r'\s*<(attr|item)\s+name="android:lStar"[^>]*?(/>|>[^<]*</\1>)', "", text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return text


def unpack(name, aar, dest):
    libs = []
    for entry in aar.namelist():
        if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
            libs.append(entry)
    for entry in libs:
        with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
            for member in jar.namelist():
                if member.endswith("/") or member == "META-INF/MANIFEST.MF":
                    continue
                jar.extract(member, dest)


def main():
    res_dirs, packages = [], []
    unpacked = os.path.exists(STAMP)
    for name in sorted(os.listdir(AARS)):
        folder = os.path.join(AARS, name)
        files = [f for f in os.listdir(folder) if f.endswith(".aar")]
        if not files:
            continue
        with zipfile.ZipFile(os.path.join(folder, files[0])) as aar:
            entries = aar.namelist()
            if not unpacked:
                test = name.startswith(TEST_LIBS)
                unpack(name, aar, os.path.join(TARGET, "test-classes" if test else "classes"))
            if "R.txt" in entries and aar.read("R.txt").strip():
                manifest = aar.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
            if res:
                root = os.path.join(RES_COPY, name)
                shutil.rmtree(root, ignore_errors=True)
                for entry in res:
                    path = os.path.join(root, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = aar.read(entry)
                    if entry.endswith(".xml"):
                        data = clean_xml(data.decode("utf-8")).encode("utf-8")
                    with open(path, "wb") as out:
                        out.write(data)
                res_dirs.append(os.path.join(root, "res"))
    os.makedirs(os.path.dirname(STAMP), exist_ok=True)
    open(STAMP, "w").close()

    manifest_copy = os.path.join(TARGET, "aapt", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(manifest_copy), exist_ok=True)
    with open("src/main/AndroidManifest.xml", encoding="utf-8") as f:
        manifest = re.sub(r'\s+android:dataExtractionRules="[^"]*"', "", f.read())
    with open(manifest_copy, "w", encoding="utf-8") as f:
        f.write(manifest)

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest_copy, "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "-F", os.path.join(TARGET, "resources.ap_"),
            "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(GEN, "com", "solbevio", "meallog", "R.java"))


if __name__ == "__main__":
    sys.exit(main())
