#!/usr/bin/env python3
"""The Android part of the Maven build (Maven knows no AARs and no Android resources).

Run by exec-maven-plugin after maven-dependency-plugin has copied the AARs to target/aars:
unpacks each AAR and puts its classes into target/classes, links the app's and the AARs'
resources with Debian's aapt v1 into target/resources.ap_, writes R for the app and for each
AAR package (with the final ids), BuildConfig from the build properties, and the
test_config.properties through which Robolectric finds the manifest and the resources.
"""
import argparse
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
CLASSES = os.path.join(TARGET, "classes")
APP_PACKAGE = "com.taltator.ingeniostrack.vts"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")


def unpack(aar):
    """Unzips the AAR once, and its classes.jar and libs/*.jar into target/classes."""
    out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith("META-INF/")])
        res = os.path.join(out, "res")
        if os.path.isdir(res):
            rewrite_for_aapt1(res)
    return out


def rewrite_for_aapt1(res):
    """aapt v1 reads neither <id name=".."/> nor format= on android: attrs."""
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            new = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            new = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:)", r"<attr \1", new)
            new = re.sub(r"(<attr\s+name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", new)
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)


def declare_ids(res_dirs):
    """Declares every @+id in a values file, as material refers to some before they appear."""
    ids = set()
    for res in res_dirs:
        for folder, _, files in os.walk(res):
            for name in files:
                if name.endswith(".xml"):
                    with open(os.path.join(folder, name), encoding="utf-8", errors="replace") as f:
                        ids.update(re.findall(r"@\+id/([A-Za-z0-9_.]+)", f.read()))
    gen = os.path.join(TARGET, "generated-ids")
    os.makedirs(os.path.join(gen, "values"), exist_ok=True)
    with open(os.path.join(gen, "values", "ids.xml"), "w") as f:
        f.write("<resources>\n")
        f.writelines('  <item type="id" name="%s"/>\n' % i for i in sorted(ids))
        f.write("</resources>\n")
    return gen


def read_symbols(path):
    """R.txt lines: '<java type> <resource type> <name> <value>'."""
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, entries, src):
    classes = {}
    for (kind, name), (jtype, value) in sorted(entries.items()):
        if jtype == "int[]":
            value = "{" + value.strip("{} ") + "}"
        classes.setdefault(kind, []).append("    public static final %s %s = %s;\n" % (jtype, name, value))
    path = os.path.join(src, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, lines in classes.items():
            f.write("  public static final class %s {\n" % kind)
            f.writelines(lines)
            f.write("  }\n")
        f.write("}\n")
    return path


def java_string(value):
    return '"' + value.replace("\\", "\\\\").replace('"', '\\"') + '"'


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--framework", required=True)
    parser.add_argument("--flavor", default="")
    parser.add_argument("--application-id", required=True)
    parser.add_argument("--version-name", required=True)
    args = parser.parse_args()

    os.makedirs(CLASSES, exist_ok=True)
    aars_dir = os.path.join(TARGET, "aars")
    aars = [unpack(os.path.join(aars_dir, a)) for a in sorted(os.listdir(aars_dir)) if a.endswith(".aar")]
    app_res = os.path.join(ROOT, "src", "main", "res")
    lib_res = [os.path.join(a, "res") for a in aars if os.path.isdir(os.path.join(a, "res"))]
    ids = declare_ids([app_res] + lib_res)

    src = os.path.join(TARGET, "generated-sources", "android")
    shutil.rmtree(src, ignore_errors=True)
    os.makedirs(src)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", args.framework, "-S", app_res]
    for res in lib_res + [ids]:
        command += ["-S", res]
    command += ["-J", src, "--output-text-symbols", TARGET, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    # each AAR package reads its own R at run time: its R.txt's names with the final ids
    final = read_symbols(os.path.join(TARGET, "R.txt"))
    packages = {}
    for aar in aars:
        r_txt = os.path.join(aar, "R.txt")
        if not os.path.isfile(r_txt):
            continue
        with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r"package=\"([^\"]+)\"", f.read()).group(1)
        entries = packages.setdefault(package, {})
        for key in read_symbols(r_txt):
            if key in final:
                entries[key] = final[key]
    sources = [write_r(p, e, src) for p, e in packages.items() if p != APP_PACKAGE]
    sources.append(os.path.join(src, *APP_PACKAGE.split("."), "R.java"))

    build_config = os.path.join(src, *APP_PACKAGE.split("."), "BuildConfig.java")
    with open(build_config, "w") as f:
        f.write("package %s;\n\npublic final class BuildConfig {\n" % APP_PACKAGE)
        f.write("  public static final String APPLICATION_ID = %s;\n" % java_string(args.application_id))
        f.write("  public static final String FLAVOR = %s;\n" % java_string(args.flavor))
        f.write("  public static final String VERSION_NAME = %s;\n}\n" % java_string(args.version_name))
    sources.append(build_config)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", CLASSES] + sources,
                   check=True)

    config = os.path.join(CLASSES, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
