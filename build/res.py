#!/usr/bin/env python3
"""Build step run by the pom (there is no Android Gradle plugin here).

Unpacks the AARs that Maven copied to <build>/aar: their classes into <build>/aar-classes.jar, their
resources into <build>/aar-res (only what Debian's aapt1 can read: default and -vNN<=29 folders, with
its known misreadings rewritten). Then aapt makes the R classes of the app and of every library
package, and the resource apk that Robolectric reads (test_config.properties)."""
import io, os, re, shutil, subprocess, sys, zipfile

build, framework = sys.argv[1], sys.argv[2]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
APP_PACKAGES = ["com.pelsavio.common", "org.ralvanix.di.ui", "org.ralvanix.di.hybrid",
                "org.ralvanix.di.pdf", "org.ralvanix.mqtt"]
resdir = os.path.join(build, "aar-res")
for d in (resdir,):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def keep_folder(name):
    parts = name.split("-")
    quals = parts[1:]
    if not quals:
        return True
    if quals[-1].startswith("v") and quals[-1][1:].isdigit():
        if int(quals[-1][1:]) > 29:
            return False
        quals = quals[:-1]
    return all(q in ("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi", "nodpi", "anydpi") for q in quals)


dump = subprocess.run(["aapt", "dump", "resources", framework], capture_output=True, text=True).stdout
known = set(re.findall(r"android:attr/([A-Za-z0-9_]+)", dump))


def drop_unknown(text):
    """Attributes newer than the framework aapt links against (API 29) are left out."""
    text = re.sub(r"<attr\s+name=\"android:([A-Za-z0-9_]+)\"\s*/>", lambda m: m.group(0) if m.group(1) in known else "", text)
    text = re.sub(r"<item\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>", lambda m: m.group(0) if m.group(1) in known else "", text)
    return re.sub(r"\sandroid:([A-Za-z0-9_]+)=\"[^\"]*\"", lambda m: m.group(0) if m.group(1) in known else "", text)


def fix_values(text):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item name="\1" type="dimen">\2</item>', text)
    text = re.sub(r"<attr\s+format=\"[^\"]+\"\s+name=\"(android:[^\"]+)\"", r'<attr name="\1"', text)
    text = re.sub(r"(<attr\s+name=\"android:[^\"]+\")\s+format=\"[^\"]+\"", r"\1", text)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r"<attr\s+name=\"([^\"]+)\"", line)
            if a and a.group(1) in seen and line.rstrip().endswith("/>"):
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe, text, flags=re.S)


macros = {}
for aar in sorted(os.listdir(os.path.join(build, "aar"))):
    if aar.endswith(".aar"):
        with zipfile.ZipFile(os.path.join(build, "aar", aar)) as z:
            for entry in z.namelist():
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    for m in re.finditer(r"<macro\s+name=\"([^\"]+)\">([^<]*)</macro>", z.read(entry).decode("utf-8")):
                        macros[m.group(1)] = m.group(2).strip()


def inline_macros(text):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


packages, merged, seen = [], zipfile.ZipFile(os.path.join(build, "aar-classes.jar"), "w"), set()
for aar in sorted(os.listdir(os.path.join(build, "aar"))):
    if not aar.endswith(".aar"):
        continue
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(build, "aar", aar)) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        packages.append(re.search(r"package=\"([^\"]+)\"", manifest).group(1))
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    for item in jar.namelist():
                        if item.endswith(".class") and item not in seen:
                            seen.add(item)
                            merged.writestr(item, jar.read(item))
            elif entry.startswith("res/") and not entry.endswith("/"):
                folder = entry.split("/")[1]
                if not keep_folder(folder):
                    continue
                target = os.path.join(resdir, name, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = drop_unknown(inline_macros(inline_macros(data.decode("utf-8"))))
                    if folder.startswith("values"):
                        text = fix_values(text)
                    else:
                        text = text.replace("\"@id/", "\"@+id/")
                    data = text.encode("utf-8")
                with open(target, "wb") as f:
                    f.write(data)

merged.close()
gen = os.path.join(build, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(build, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-I", framework,
       "-S", os.path.join(root, "src/main/res")]
for name in sorted(os.listdir(resdir)):
    if os.path.isdir(os.path.join(resdir, name, "res")):
        cmd += ["-S", os.path.join(resdir, name, "res")]
assets = os.path.join(root, "src/main/assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
extra = [p for p in dict.fromkeys(APP_PACKAGES + packages) if p != "com.pelsavio.xfj"]
cmd += ["--extra-packages", ":".join(extra), "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)

# Styleable entries of framework attrs newer than API 29 that library classes read: androidx.core's
# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar (every MaterialButton's tint).
# Added to the R classes aapt wrote, in attr id order as a newer aapt writes them.
NEWER_ATTRS = {("ColorStateListItem", "lStar"): 0x01010647}


def add_newer_attrs(text):
    for (styleable, attr), ident in NEWER_ATTRS.items():
        m = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % styleable, text)
        if not m or (" %s_android_%s =" % (styleable, attr)) in text:
            continue
        ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
        pos = sum(1 for i in ids if i < ident)
        ids.insert(pos, ident)
        text = text[:m.start(1)] + "\n            " + ", ".join("0x%08x" % i for i in ids) + "\n        " + text[m.end(1):]
        text = re.sub(r"(public static final int %s_\w+ = )(\d+);" % styleable,
                      lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= pos)) + ";", text)
        text = text.replace("public static final int[] %s = {" % styleable,
                            "public static final int %s_android_%s = %d;\n        public static final int[] %s = {"
                            % (styleable, attr, pos, styleable), 1)
    return text


for folder, _, files in os.walk(gen):
    for f in files:
        if f == "R.java":
            path = os.path.join(folder, f)
            with open(path, encoding="utf-8") as r:
                text = r.read()
            with open(path, "w", encoding="utf-8") as w:
                w.write(add_newer_attrs(text))

conf = os.path.join(build, "robolectric-config", "com", "android", "tools")
os.makedirs(conf, exist_ok=True)
with open(os.path.join(conf, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(root, "src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_merged_assets=%s\n" % assets)
    f.write("android_custom_package=com.pelsavio.xfj\n")
