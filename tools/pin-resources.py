#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml from the given R.java, so that aapt gives
every resource that res/ defines the id that R.java holds. Run it after adding a resource."""
import os, re, glob

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
rjava = open(os.path.join(top, 'src/main/java/jp/co/garvebex/SPA000414/R.java'), encoding='utf-8').read()

ids = {}  # (type, name) -> id
for block in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    rtype = block.group(1)
    if rtype == 'styleable':
        continue
    for m in re.finditer(r'int (\w+) = (\d+);', block.group(2)):
        ids[(rtype, m.group(1))] = int(m.group(2))

defined = set((t, n) for (t, n) in ids if t == 'id')
resname = {}  # (type, R name) -> name in res/ where they differ (dots in style names)
for path in glob.glob(os.path.join(res, '*', '*')):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    if folder != 'values':
        defined.add((folder, name))
        continue
    if os.path.basename(path) in ('public.xml', 'ids.xml'):
        continue
    text = open(path, encoding='utf-8').read()
    for m in re.finditer(r'<(string-array|integer-array|array|string|color|dimen|bool|integer|style|attr|item)\b([^>]*)>', text):
        tag, attrs = m.group(1), m.group(2)
        n = re.search(r'name="([^"]+)"', attrs)
        if not n:
            continue
        if tag == 'item':
            t = re.search(r'type="([^"]+)"', attrs)
            if not t:
                continue
            tag = t.group(1)
        tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
        key = (tag, n.group(1).replace('.', '_'))
        defined.add(key)
        resname[key] = n.group(1)

def write(name, lines):
    with open(os.path.join(res, 'values', name), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines(lines)
        f.write('</resources>\n')

write('ids.xml', ['    <item type="id" name="%s"/>\n' % n for (t, n) in sorted(ids) if t == 'id'])
write('public.xml', ['    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, resname.get((t, n), n), ids[(t, n)])
                     for (t, n) in sorted(defined) if (t, n) in ids])
