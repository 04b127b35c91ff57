#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin from the project root).

Unpacks the classes of every AAR in target/aars into target/classes, extracts their res/ with the
fix-ups aapt v1 needs, writes public.xml so every R.id keeps its value in unnamed.ViewIds, runs
Debian's aapt to make R.java and resources.ap_, and writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
GEN, RES, CLASSES = T + "/generated-sources/r", T + "/aar-res", T + "/classes"


def fix(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'"@id/', '"@+id/', text)

    def styleable(m):
        seen = set()

        def attr(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen and a.group(0).endswith("/>"):
                return ""
            seen.add(name)
            return re.sub(r'\s+format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)
        return re.sub(r"<attr\b[^>]*>", attr, m.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def unpack(aar, packages, res_dirs):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for member in jar.namelist():
                        if member.endswith(".class") and not member.startswith("META-INF"):
                            jar.extract(member, CLASSES)
            elif entry.startswith("res/") and not entry.endswith("/"):
                folder = entry.split("/")[1]
                v = re.search(r"-v(\d+)", folder)
                if v and int(v.group(1)) >= 30:
                    continue
                out = os.path.join(RES, name, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    data = fix(data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as f:
                    f.write(data)
        if os.path.isdir(os.path.join(RES, name, "res")):
            res_dirs.append(os.path.join(RES, name, "res"))
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))


def public_ids():
    source = open(ROOT + "/src/main/java/unnamed/ViewIds.java").read()
    fields = re.findall(r"public static final int (\w+) = (\d+);", source)
    lines = ['<item type="id" name="%s"/>\n<public type="id" name="%s" id="0x%08x"/>' % (n, n, int(v))
             for n, v in fields]
    os.makedirs(T + "/public-res/values", exist_ok=True)
    with open(T + "/public-res/values/public.xml", "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))


def main():
    shutil.rmtree(RES, ignore_errors=True)
    os.makedirs(GEN, exist_ok=True)
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(T + "/aars")):
        unpack(os.path.join(T, "aars", aar), packages, res_dirs)
    public_ids()
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", ROOT + "/src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk",
           "-J", GEN, "-F", T + "/resources.ap_", "-A", ROOT + "/src/main/assets", "-S", T + "/public-res", "-S", ROOT + "/src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    os.makedirs(T + "/test-classes/com/android/tools", exist_ok=True)
    with open(T + "/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write("android_resource_apk=%s/resources.ap_\n" % T)
        f.write("android_merged_manifest=%s/src/main/AndroidManifest.xml\n" % ROOT)
        f.write("android_custom_package=com.dorrilor.homefurnishing\n")
        f.write("android_merged_assets=%s/src/main/assets\n" % ROOT)


if __name__ == "__main__":
    main()
