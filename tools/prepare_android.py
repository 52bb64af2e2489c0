#!/usr/bin/env python3
"""Build step standing in for the Android Gradle plugin, run by Maven in generate-sources.

Unpacks each AAR that Maven copied to target/aars (classes into target/classes), makes R and the
resource table with Debian's aapt, and makes the stand-in servers' TLS certificate with keytool."""
import glob, os, re, shutil, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
classes = os.path.join(target, 'classes')
unpacked = os.path.join(target, 'aar')

# The support library goes before androidx, so the AppCompat decor inflates support classes.
aars = sorted(glob.glob(os.path.join(target, 'aars', '*.aar')),
              key=lambda p: (os.path.basename(p).startswith('androidx.'), os.path.basename(p)))
res_dirs, packages, defined = [], [], set()
ATTR = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*(?<!/)>((?:(?!</attr>).)*)</attr>', re.S)

def unzip(archive, into):
    with zipfile.ZipFile(archive) as z:
        z.extractall(into)

shutil.rmtree(unpacked, ignore_errors=True)
for aar in aars:
    folder = os.path.join(unpacked, os.path.basename(aar)[:-4])
    unzip(aar, folder)
    for jar in glob.glob(os.path.join(folder, 'classes.jar')) + glob.glob(os.path.join(folder, 'libs', '*.jar')):
        unzip(jar, classes)
    manifest = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(folder, 'res')
    if not os.path.isdir(res):
        continue
    res_dirs.append(res)

# aapt reads the last -S folder first and rejects an enum or flag attr defined twice: each one
# read after its first definition becomes a reference.
def keep_first(match):
    if '<enum' not in match.group(2) and '<flag' not in match.group(2):
        return match.group(0)
    if match.group(1) in defined:
        return '<attr name="%s"/>' % match.group(1)
    defined.add(match.group(1))
    return match.group(0)

for res in reversed(res_dirs):
    for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(values, encoding='utf-8').read()
        open(values, 'w', encoding='utf-8').write(ATTR.sub(keep_first, text))

r_dir = os.path.join(target, 'generated-sources', 'r')
os.makedirs(r_dir, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(root, 'src', 'main', 'res')]
for res in res_dirs:
    command += ['-S', res]
command += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', r_dir,
            '-F', os.path.join(target, 'resources.ap_'),
            '--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(command, check=True)

tls = os.path.join(target, 'tls')
if not os.path.exists(os.path.join(tls, 'trust.p12')):
    os.makedirs(tls, exist_ok=True)
    keytool = ['keytool', '-noprompt', '-storepass', 'changeit']
    subprocess.run(keytool + ['-genkeypair', '-keystore', os.path.join(tls, 'server.p12'), '-alias', 'server',
                              '-keyalg', 'RSA', '-validity', '3650', '-dname', 'CN=cloud.example',
                              '-ext', 'SAN=dns:cloud.example,dns:cloud.barrier.example,dns:localhost'], check=True)
    subprocess.run(keytool + ['-exportcert', '-keystore', os.path.join(tls, 'server.p12'), '-alias', 'server',
                              '-file', os.path.join(tls, 'server.crt')], check=True)
    subprocess.run(keytool + ['-importcert', '-keystore', os.path.join(tls, 'trust.p12'), '-alias', 'server',
                              '-file', os.path.join(tls, 'server.crt')], check=True)
