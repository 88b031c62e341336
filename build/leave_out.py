#!/usr/bin/env python3
"""Recomputes build/excluded.txt, the files that the build leaves out (README, "Left out of the build").

Run from the project's root: python3 build/leave_out.py [--fresh]
It compiles with Maven (offline) and adds every file that Kotlin or javac reports an error in to the list, round
after round, until the build compiles; then it writes after each path the first reason the compilers gave.
--fresh starts from an empty list (every file in), so that nothing that compiles stays out.
"""
import glob, os, re, subprocess, sys, tempfile

ROOT = os.getcwd()
LIST = 'build/excluded.txt'
SOURCES = ROOT + '/target/sources/'
LOGS = tempfile.mkdtemp(prefix='leave_out_')


def read_list():
    header, paths = [], []
    for line in open(LIST):
        if line.startswith('#'):
            header.append(line)
        elif line.split('#')[0].strip():
            paths.append(line.split('#')[0].strip())
    return header, paths


def source_of(compiled):
    rel = compiled[len(SOURCES):]
    for root in ('src/main/java/', 'stubs/'):
        if os.path.exists(root + rel):
            return root + rel
    return None


def compile_rounds():
    for r in range(60):
        out = subprocess.run(['mvn', '-B', '-o', 'compile'], capture_output=True, text=True).stdout
        open(f'{LOGS}/round{r}.log', 'w').write(out)
        if 'BUILD SUCCESS' in out:
            print(f'leave_out: compiles after {r} rounds')
            return
        failed = {source_of(m.group(1)) for m in re.finditer(
            r'\[ERROR\] (?:file://)?(' + re.escape(SOURCES) + r'[^:\s\[]+\.(?:kt|java))', out)} - {None}
        header, paths = read_list()
        new = failed - set(paths)
        if not new:
            sys.exit('leave_out: the build fails outside the sources:\n' + out[-3000:])
        print(f'leave_out: round {r}: {len(new)} more files out')
        open(LIST, 'w').write(''.join(header) + '\n'.join(sorted(set(paths) | new)) + '\n')
    sys.exit('leave_out: no end after 60 rounds')


def reasons():
    defined = {os.path.splitext(f)[0] for root in ('src/main/java', 'stubs') for _, _, fs in os.walk(root) for f in fs}
    first = {}
    logs = sorted(glob.glob(LOGS + '/round*.log'), key=lambda p: int(re.findall(r'\d+', p)[-1]))
    for log in logs:
        lines = open(log).read().splitlines()
        for i, line in enumerate(lines):
            m = re.match(r'\[ERROR\] (?:file://)?' + re.escape(SOURCES) + r'(\S+?\.(?:kt|java))[:\[](\S*)\s+(.*)', line)
            if not m:
                continue
            msg = m.group(3)
            if 'cannot find symbol' in msg and i + 1 < len(lines):
                msg += ' ' + lines[i + 1].replace('[ERROR]', '').strip()
            path = source_of(SOURCES + m.group(1))
            if path:
                first.setdefault(path, []).append(msg)
    header, paths = read_list()
    out = []
    for path in sorted(paths):
        missing, left, res, minified, other = [], [], False, False, []
        for msg in first.get(path, []):
            m = (re.search(r"Unresolved reference '(\w+)'", msg) or re.search(r'symbol:\s+(?:class|variable|method)\s+(\w+)', msg)
                 or re.search(r'package ([\w.]+) does not exist', msg))
            if m and (m.group(1) == 'R' or 'package R ' in msg):
                res = True
            elif m:
                name = m.group(1).split('.')[-1]
                if re.fullmatch(r'[a-z]{1,2}\d?(_\d)?|[a-z]\d?_\d', name):
                    minified = True
                elif name in defined:
                    left.append(name)
                else:
                    missing.append(name)
            else:
                other.append(msg)
        parts = []
        if missing:
            parts.append('needs missing ' + ', '.join(sorted(set(missing))[:4]))
        if res:
            parts.append('needs R names')
        if minified:
            parts.append('minified names')
        if left and not parts:
            parts.append('uses left-out ' + ', '.join(sorted(set(left))[:3]))
        if not parts and other:
            parts.append(re.sub(r'\s+', ' ', other[0])[:90])
        out.append(f'{path}  # ' + ('; '.join(parts) or 'depends on left-out files'))
    open(LIST, 'w').write(''.join(header) + '\n'.join(out) + '\n')


if __name__ == '__main__':
    if '--fresh' in sys.argv:
        header, _ = read_list()
        open(LIST, 'w').write(''.join(header))
    compile_rounds()
    reasons()
