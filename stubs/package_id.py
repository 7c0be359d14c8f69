#!/usr/bin/env python3
"""Build step for the stand-in host framework resources: aapt1 always emits package id 0x7f, while the
host's framework package (com.htc) is 0x02. Rewrites the package id in the apk's resources.arsc and the
ids in its generated R.java. Usage: package_id.py <apk> <R.java>"""
import struct, sys, zipfile

apk, r_java = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(apk, "w") as z:
    for info, data in entries:
        if info.filename == "resources.arsc":
            arsc = bytearray(data)
            pos = struct.unpack_from("<H", arsc, 2)[0]  # skip the table header
            while pos < len(arsc):
                kind, header, size = struct.unpack_from("<HHI", arsc, pos)
                if kind == 0x0200:  # RES_TABLE_PACKAGE_TYPE: its id follows the chunk header
                    struct.pack_into("<I", arsc, pos + 8, 0x02)
                pos += size
            data = bytes(arsc)
        z.writestr(info, data, zipfile.ZIP_STORED if info.filename == "resources.arsc" else info.compress_type)
with open(r_java) as f:
    text = f.read()
with open(r_java, "w") as f:
    f.write(text.replace("=0x7f", "=0x02"))
