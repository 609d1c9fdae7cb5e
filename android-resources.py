#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run in generate-sources.

Usage: android-resources.py TARGET_DIR

Reads the AARs that maven-dependency-plugin copied to TARGET/aar/main (the app's) and TARGET/aar/test
(those also in main are skipped), and:
  - unpacks each one; puts the classes of its classes.jar and libs/*.jar in TARGET/classes (main) or
    TARGET/test-classes (test only), where javac and surefire find them;
  - rewrites the two aapt2-only forms in its values that aapt v1 rejects;
  - merges the <application> entries and permissions of its manifest into the app's manifest;
  - runs aapt: R.java for the app and for every library package (TARGET/generated-sources/r) and the
    resource APK (TARGET/android/resources.ap_);
  - writes com/android/tools/test_config.properties, which tells Robolectric where these are.
"""
import glob
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
PACKAGE = "com.raltedex.arctrasnporte"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

base = os.path.dirname(os.path.abspath(__file__))
target = os.path.abspath(sys.argv[1])
out = os.path.join(target, "android")
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def unpack(aar):
    dest = os.path.join(out, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for values in glob.glob(os.path.join(dest, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr [^>]*name="android:[^>]*>',
                           lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), fixed)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    return dest


def extract_classes(lib, classes_dir):
    for jar in [os.path.join(lib, "classes.jar")] + glob.glob(os.path.join(lib, "libs", "*.jar")):
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith("/") or entry == "module-info.class" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|MF)$", entry):
                    continue
                z.extract(entry, classes_dir)


def merge_manifest(libs):
    app = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml"))
    root = app.getroot()
    application = root.find("application")
    name = "{%s}name" % ANDROID
    for lib in libs:
        path = os.path.join(lib, "AndroidManifest.xml")
        with open(path, encoding="utf-8") as f:
            lib_root = ET.fromstring(f.read().replace("${applicationId}", PACKAGE))
        for permission in lib_root.findall("uses-permission"):
            if not any(p.get(name) == permission.get(name) for p in root.findall("uses-permission")):
                root.insert(0, permission)
        lib_app = lib_root.find("application")
        if lib_app is None:
            continue
        for entry in lib_app:
            same = [e for e in application if e.tag == entry.tag and e.get(name) == entry.get(name)]
            if not same:
                application.append(entry)
            elif entry.tag in ("service", "provider", "receiver", "activity"):
                for child in entry:
                    if not any(c.get(name) == child.get(name) for c in same[0] if c.get(name)):
                        same[0].append(child)
    for element in root.iter():
        for attribute in [a for a in element.attrib if a.startswith("{%s}" % TOOLS)]:
            del element.attrib[attribute]
    merged = os.path.join(out, "AndroidManifest.xml")
    app.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def lib_package(lib):
    return ET.parse(os.path.join(lib, "AndroidManifest.xml")).getroot().get("package")


def main():
    os.makedirs(out, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar")))
                 if os.path.basename(a) not in main_names]

    libs = [unpack(a) for a in main_aars]
    for lib in libs:
        extract_classes(lib, os.path.join(target, "classes"))
    for aar in test_aars:
        extract_classes(unpack(aar), os.path.join(target, "test-classes"))

    merged = merge_manifest(libs)
    res_dirs = [os.path.join(base, "src", "main", "res")]
    res_dirs += [os.path.join(lib, "res") for lib in libs if glob.glob(os.path.join(lib, "res", "*", "*"))]
    packages = sorted({lib_package(lib) for lib in libs
                       if os.path.isfile(os.path.join(lib, "R.txt")) and os.path.getsize(os.path.join(lib, "R.txt")) > 0})
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(out, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", merged]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
    subprocess.run(command, check=True)

    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (merged, apk, PACKAGE))


main()
