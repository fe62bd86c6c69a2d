#!/usr/bin/env python3
"""Library resources for Debian's aapt2 2.19 and framework-res API 29.

resources.py WORK                       rewrites each AAR's res/ under WORK/aar: drops -v30+ folders,
                                        android:lStar (API 31) and expands <macro> resources.
resources.py WORK --r-classes R.txt OUT writes an R class for each library package, its fields
                                        taking their values from the app's R.txt.
"""
import os, re, shutil, sys


def rewrite(res):
    for d in list(os.listdir(res)):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    files = []
    for root, _, names in os.walk(res):
        files += [os.path.join(root, n) for n in names if n.endswith('.xml')]
    for f in files:
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
                macros[name] = value.strip()
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'\s*android:lStar="[^"]*"', '', new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def r_classes(work, app_r, out):
    app = read_symbols(app_r)
    written = {'com.alrovik'}
    for name in sorted(os.listdir(os.path.join(work, 'aar'))):
        d = os.path.join(work, 'aar', name)
        manifest, rtxt = os.path.join(d, 'AndroidManifest.xml'), os.path.join(d, 'R.txt')
        if not (os.path.exists(manifest) and os.path.exists(rtxt)):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        if package in written:
            continue
        written.add(package)
        classes = {}
        for (cls, field), (kind, _) in read_symbols(rtxt).items():
            if (cls, field) in app:
                value = app[(cls, field)][1]
            elif cls == 'styleable' and '_android_' in field and (cls, field.replace('_android_', '_')) in app:
                value = app[(cls, field.replace('_android_', '_'))][1]
            else:
                value = '{ }' if kind == 'int[]' else '0'
            classes.setdefault(cls, []).append('    public static %s %s = %s;' % (kind, field, value))
        body = ['package %s;' % package, '', 'public final class R {']
        for cls in sorted(classes):
            body += ['  public static final class %s {' % cls] + sorted(classes[cls]) + ['  }']
        body.append('}')
        target = os.path.join(out, *package.split('.'))
        os.makedirs(target, exist_ok=True)
        open(os.path.join(target, 'R.java'), 'w', encoding='utf-8').write('\n'.join(body) + '\n')


if __name__ == '__main__':
    work = sys.argv[1]
    if len(sys.argv) > 2 and sys.argv[2] == '--r-classes':
        r_classes(work, sys.argv[3], sys.argv[4])
    else:
        for name in os.listdir(os.path.join(work, 'aar')):
            res = os.path.join(work, 'aar', name, 'res')
            if os.path.isdir(res):
                rewrite(res)
