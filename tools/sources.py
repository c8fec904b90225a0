#!/usr/bin/env python3
"""usage: sources.py BASEDIR BUILD_DIR

Builds BUILD_DIR/src-built, the tree that kotlinc and javac compile: a symlink for every file of
src/main/java that the pending list does not name, and for every .kt/.java file of the library
stand-ins stubs/<name>/ (each a source root; stubs/server is test code and stays out).
The pending list is the <excludes> of maven-compiler-plugin in pom.xml (Ant patterns relative to
src/main/java: *, ** and plain paths).
"""
import os, re, sys, shutil, xml.etree.ElementTree as ET

def patterns(pom):
    root = ET.parse(pom).getroot()
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
    out = []
    for p in root.findall('.//m:plugin', ns):
        if p.findtext('m:artifactId', namespaces=ns) == 'maven-compiler-plugin':
            out += [e.text.strip() for e in p.findall('m:configuration/m:excludes/m:exclude', ns)]
    return out

def to_regex(pat):
    r = ''
    i = 0
    while i < len(pat):
        if pat.startswith('**/', i):
            r += '(?:.*/)?'; i += 3
        elif pat.startswith('**', i):
            r += '.*'; i += 2
        elif pat[i] == '*':
            r += '[^/]*'; i += 1
        else:
            r += re.escape(pat[i]); i += 1
    return re.compile(r + '$')

def main(base, build):
    src = os.path.join(base, 'src', 'main', 'java')
    out = os.path.join(build, 'src-built')
    pending = [to_regex(p) for p in patterns(os.path.join(base, 'pom.xml'))]
    shutil.rmtree(out, ignore_errors=True)
    kept = left = 0
    for dp, dn, fn in os.walk(src):
        for f in fn:
            rel = os.path.relpath(os.path.join(dp, f), src).replace(os.sep, '/')
            if any(p.match(rel) for p in pending):
                left += 1
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(dp, f), dst)
            kept += 1
    stubs = os.path.join(base, 'stubs')
    for name in sorted(os.listdir(stubs)) if os.path.isdir(stubs) else []:
        if name == 'server' or not os.path.isdir(os.path.join(stubs, name)):
            continue
        for dp, dn, fn in os.walk(os.path.join(stubs, name)):
            for f in fn:
                if f.endswith(('.kt', '.java')):
                    rel = os.path.relpath(os.path.join(dp, f), os.path.join(stubs, name))
                    dst = os.path.join(out, rel)
                    os.makedirs(os.path.dirname(dst), exist_ok=True)
                    os.symlink(os.path.join(dp, f), dst)
                    kept += 1
    print(f'sources: {kept} files to compile, {left} pending')

if __name__ == '__main__':
    main(*sys.argv[1:3])
