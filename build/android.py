#!/usr/bin/env python3
"""Android build step, run by maven-antrun in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, res for aapt),
patches the library resources for Debian's aapt v1, fills the application id into the manifest,
runs aapt to make com.prinorix.R and the libraries' R classes, and writes Robolectric's
test_config.properties.
Usage: python3 build/android.py <build directory> [backend port]
A backend port other than the plists' own (8791) gives the build a copy of the assets that points the app
at that port, so that several builds can run their backends at once.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', ANDROID[1:-1])
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_aar(aar, classes_dir, res_root):
    """Puts the AAR's jars into classes_dir and its res under res_root; returns (res dir, package)."""
    name = os.path.basename(aar)[:-4]
    os.makedirs(res_root, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(res_root, name + '-' + entry.replace('/', '_'))
                with open(jar, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for member in j.namelist():
                        if not member.endswith('/') and not member.startswith('META-INF/'):
                            j.extract(member, classes_dir)
                os.remove(jar)
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
        if not res:
            return None, package, manifest
        target = os.path.join(res_root, name)
        for entry in res:
            z.extract(entry, target)
    return os.path.join(target, 'res'), package, manifest


def merge_manifests(text, libraries, app_id):
    """Adds the libraries' application components to the app's manifest, as the manifest merger does."""
    root = ET.fromstring(text)
    application = root.find('application')
    named = {(e.tag, e.get(ANDROID + 'name')): e for e in application}
    for library in libraries:
        lib_application = ET.fromstring(library.replace('${applicationId}', app_id)).find('application')
        for element in [] if lib_application is None else list(lib_application):
            for attribute in [a for a in element.attrib if a.startswith(TOOLS)]:
                del element.attrib[attribute]
            key = (element.tag, element.get(ANDROID + 'name'))
            if key in named:
                # The same component in several libraries: its meta-data add up.
                have = {m.get(ANDROID + 'name') for m in named[key]}
                named[key].extend(m for m in element if m.get(ANDROID + 'name') not in have)
            else:
                named[key] = element
                application.append(element)
    return ET.tostring(root, encoding='unicode')


def patch_resources(res_dir, referenced_ids):
    for folder, _, files in os.walk(res_dir):
        for file in files:
            if not file.endswith('.xml'):
                continue
            path = os.path.join(folder, file)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            patched = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            patched = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', patched)
            patched = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', patched)
            referenced_ids.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', patched))
            if patched != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(patched)


def application_id():
    with open(os.path.join(ROOT, 'src/main/java/com/prinorix/BuildConfig.java'), encoding='utf-8') as f:
        return re.search(r'APPLICATION_ID\s*=\s*"([^"]+)"', f.read()).group(1)


PLIST_PORT = '8791'


def assets_for(build, port):
    assets = os.path.join(ROOT, 'src/main/assets')
    if port in (None, PLIST_PORT):
        return assets
    copy = os.path.join(build, 'assets')
    shutil.rmtree(copy, ignore_errors=True)
    shutil.copytree(assets, copy)
    for folder, _, files in os.walk(copy):
        for file in (f for f in files if f.endswith('.plist')):
            path = os.path.join(folder, file)
            with open(path, encoding='utf-8') as f:
                text = f.read().replace('localhost:' + PLIST_PORT, 'localhost:' + port)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)
    return copy


def main(build, port=None):
    assets = assets_for(build, port)
    classes = os.path.join(build, 'classes')
    test_classes = os.path.join(build, 'test-classes')
    work = os.path.join(build, 'aar-res')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    main_aars = sorted(os.listdir(os.path.join(build, 'aars/main')))
    res_dirs, packages, ids, manifests = [], [], set(), []
    for aar in main_aars:
        res, package, lib_manifest = unpack_aar(os.path.join(build, 'aars/main', aar), classes, work)
        manifests.append(lib_manifest)
        if res:
            patch_resources(res, ids)
            res_dirs.append(res)
            if package not in packages:
                packages.append(package)
    for aar in sorted(os.listdir(os.path.join(build, 'aars/test'))):
        if aar not in main_aars:
            unpack_aar(os.path.join(build, 'aars/test', aar), test_classes, os.path.join(work, 'test'))

    generated = os.path.join(build, 'generated-res')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(os.path.join(generated, 'values'))
    with open(os.path.join(generated, 'values/ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % i)
        f.write('</resources>\n')

    # As a Gradle build does, the application id becomes the manifest's package; R stays in com.prinorix.
    app_id = application_id()
    os.makedirs(os.path.join(generated, 'xml'))
    with open(os.path.join(generated, 'xml/searchable.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n'
                '<searchable xmlns:android="http://schemas.android.com/apk/res/android"\n'
                '    android:label="@string/app_name"\n'
                '    android:hint="@string/search"\n'
                '    android:searchSuggestAuthority="%s.global_search"\n'
                '    android:searchSuggestPath="search"\n'
                '    android:searchSuggestIntentAction="android.intent.action.VIEW"\n'
                '    android:searchSuggestIntentData="tv_global_search:/"\n'
                '    android:searchSuggestSelection=" ?"\n'
                '    android:searchSuggestThreshold="1"\n'
                '    android:includeInGlobalSearch="true" />\n' % app_id)
    manifest = os.path.join(build, 'AndroidManifest.xml')
    with open(os.path.join(ROOT, 'src/main/AndroidManifest.xml'), encoding='utf-8') as f:
        text = f.read().replace('${applicationId}', app_id).replace('package="com.prinorix"', 'package="%s"' % app_id)
    text = merge_manifests(text, manifests, app_id)
    with open(manifest, 'w', encoding='utf-8') as f:
        f.write(text)

    r_dir = os.path.join(build, 'generated-sources/r')
    fresh = r_dir + '.new'
    shutil.rmtree(fresh, ignore_errors=True)
    os.makedirs(fresh)
    apk = os.path.join(build, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '-M', manifest, '--custom-package', 'com.prinorix',
               '-S', os.path.join(ROOT, 'src/main/res'), '-S', generated]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-A', assets, '-I', FRAMEWORK, '--auto-add-overlay',
                '--extra-packages', ':'.join(packages),
                '-J', fresh, '-F', apk]
    subprocess.run(command, check=True)
    shutil.rmtree(r_dir, ignore_errors=True)
    os.rename(fresh, r_dir)

    config = os.path.join(build, 'generated-test-resources/com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=com.prinorix\n')


if __name__ == '__main__':
    main(os.path.abspath(sys.argv[1]), sys.argv[2] if len(sys.argv) > 2 else None)
