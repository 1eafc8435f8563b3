#!/usr/bin/env python3
"""Android steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources.

1. Puts each AAR's classes.jar (and libs/*.jar) into target/classes, or target/test-classes for the
   AARs that only the tests use, so that the Kotlin compiler and the tests see them.
2. Merges the app's resources with the AARs' resources through Debian's aapt: R.java for the app and
   for every library package, and the resource apk that Robolectric loads.
3. Writes com/android/tools/test_config.properties, which tells Robolectric where those are.
Usage: android.py <project base dir>
"""
import glob, io, os, re, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
main_aars = sorted(glob.glob(os.path.join(target, 'aars/main/*.aar')))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(target, 'aars/all/*.aar')))
             if os.path.basename(a) not in main_names]
framework = '/usr/share/android-framework-res/framework-res.apk'


def extract_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', name):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(name))


def aapt1_res(text):
    """aapt 1 knows neither android:lStar (API 31) nor <id> tags in value files."""
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
    return re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)


# Everything below depends only on the AARs, the manifest and src/main/res: skip it when none of
# them changed since the last run (a stamp lists them with their sizes and times).
inputs = main_aars + test_aars + [os.path.join(base, 'src/main/AndroidManifest.xml')]
for root, _, files in os.walk(os.path.join(base, 'src/main/res')):
    inputs += [os.path.join(root, f) for f in files]
stamp_text = '\n'.join(f'{p} {os.path.getsize(p)} {"" if p.endswith(".aar") else os.path.getmtime(p)}'
                       for p in sorted(inputs))
stamp = os.path.join(target, 'android-inputs.txt')
if os.path.exists(stamp) and open(stamp).read() == stamp_text \
        and os.path.exists(os.path.join(target, 'classes', 'androidx', 'lifecycle', 'ViewModel.class')):
    sys.exit(0)

res_dirs, packages = [], []
for aar, dest in [(a, 'classes') for a in main_aars] + [(a, 'test-classes') for a in test_aars]:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == 'classes.jar' or entry.startswith('libs/') and entry.endswith('.jar'):
                extract_jar(z.read(entry), os.path.join(target, dest))
        res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res:
            continue
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        out = os.path.join(target, 'aar-res', name)
        for entry in res:
            path = os.path.join(out, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(entry)
            if entry.endswith('.xml'):
                data = aapt1_res(data.decode()).encode()
            with open(path, 'wb') as f:
                f.write(data)
    res_dirs.append(os.path.join(out, 'res'))
    packages.append(package)

gen = os.path.join(target, 'generated-sources', 'r')
os.makedirs(gen, exist_ok=True)
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
       '-I', framework, '-S', os.path.join(base, 'src/main/res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen, '-F', apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
            'android_custom_package=com.welrovel.app\n')
with open(stamp, 'w') as f:
    f.write(stamp_text)
