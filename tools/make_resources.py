#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: menu_en.bin from tools/menu_en.txt, the
frame records, plrstats.bin and the placeholder art (one flat colour each, of the size drawn).

menu_en.bin layout (all integers little-endian): a count of chunks and (id, offset) pairs; each
chunk a count and one absolute offset an entry. Chunk 0 texts (2-byte length + bytes), 1 groups
(count + offsets of texts), 2 screens, 4 area sets. Run: python3 tools/make_resources.py
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def png(name, width, height, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    write(name, data)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def sheet(name, frames, width, height, rgb, extra=()):
    """Equal frames four to a line, so that every place fits a byte, and their records: clip
    width and height, place x and y, then any extra bytes."""
    png(name + ".png", 4 * width, (frames + 3) // 4 * height, rgb)
    write(name + ".bin", bytes(v for i in range(frames)
                               for v in (width, height, i % 4 * width, i // 4 * height) + extra))


def menu():
    texts, names, groups, areas, screens = [], {}, {}, {}, {}
    section = None
    for line in open(os.path.join(HERE, "menu_en.txt"), encoding="latin-1"):
        line = line.rstrip("\n")
        if not line.strip() or line.startswith("#"):
            continue
        if line.startswith("["):
            section = line.strip("[]")
            continue
        key, _, value = line.partition("=")
        key, value = key.strip(), value.strip()
        if section == "text":
            if key.startswith("@"):
                assert int(key[1:]) >= len(texts), key
                texts.extend([b"-"] * (int(key[1:]) - len(texts)))
                continue
            names[key] = len(texts)
            texts.append(value.replace("\\n", "\n").encode("latin-1"))
        elif section == "group":
            groups[int(key)] = [names[n] for n in value.split()]
        elif section == "areas":
            areas[int(key)] = [v.split() for v in value.split(";")]
        elif section == "screen":
            screens[int(key)] = [v.split() for v in value.split(";")]

    def ref(token):
        return 255 if token == "-" else (names[token] if token in names else int(token, 0) & 255)

    body = bytearray()
    base = 4 + 4 * 8
    def place(chunk_entries):
        offsets = []
        for entry in chunk_entries:
            offsets.append(base + len(body))
            body.extend(entry)
        return offsets

    text_at = place(struct.pack("<H", len(t)) + t for t in texts)
    group_records = []
    for gid in range(max(groups) + 1):
        members = groups.get(gid, [])
        group_records.append(struct.pack("<I", len(members)) + b"".join(struct.pack("<I", text_at[m]) for m in members))
    group_at = place(group_records)
    screen_records = []
    for sid in range(max(screens) + 1):
        head, left, right, *rest = screens[sid]
        set_id, item_area, back = (int(v) for v in head)
        rows = sorted((r for r in rest if r[0] == "row"), key=lambda r: int(r[1]))
        items = [r for r in rest if r[0] == "item"]
        counts = [0, 0, 0, 0]
        for r in rows:
            counts[int(r[1])] += 1
        record = bytes([len(rows), len(items), set_id, item_area, back, 0] + counts)
        record += bytes(ref(v) for v in left) + bytes(ref(v) for v in right)
        record += b"".join(bytes(ref(v) for v in r[2:6]) for r in rows)
        record += b"".join(bytes(ref(v) for v in r[1:5]) for r in items)
        screen_records.append(record)
    screen_at = place(screen_records)
    area_records = []
    for aid in range(max(areas) + 1):
        head, *parts = areas[aid]
        record = struct.pack("<I", len(parts)) + bytes([int(head[0]), int(head[1]), int(head[2]) & 255, 0])
        for p in parts:
            record += struct.pack("<iii", int(p[0], 16), int(p[1], 16), int(p[2], 16))
            record += bytes(int(v) for v in p[3:9])
        area_records.append(record)
    area_at = place(area_records)

    chunks = [(0, text_at), (1, group_at), (2, screen_at), (4, area_at)]
    table = bytearray()
    index_at = []
    for cid, offsets in chunks:
        index_at.append(base + len(body) + len(table))
        table += struct.pack("<I", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
    head = struct.pack("<I", len(chunks)) + b"".join(struct.pack("<II", cid, at) for (cid, _), at in zip(chunks, index_at))
    data = head + body + table
    assert len(data) <= 9428, len(data)
    write("menu_en.bin", data)


# role (0 goalkeeper, 1 defender, 2 midfielder, 3 forward) and four skills, one record a player
PLAYERS = [
    (0, 150, 160, 140, 150), (1, 140, 150, 130, 140), (1, 150, 140, 140, 130), (2, 150, 150, 160, 150),
    (2, 140, 160, 150, 150), (3, 160, 150, 150, 170), (0, 120, 130, 120, 120), (1, 130, 120, 130, 120),
    (2, 120, 130, 130, 140), (3, 130, 140, 120, 130), (3, 150, 140, 150, 150), (2, 160, 170, 160, 160),
    (1, 170, 160, 160, 170), (3, 170, 180, 170, 170), (0, 180, 170, 180, 170), (2, 180, 190, 180, 180),
    (1, 190, 180, 190, 190), (3, 200, 190, 190, 200), (2, 210, 200, 210, 200), (3, 230, 220, 230, 220),
]

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    menu()
    write("plrstats.bin", bytes(v for p in PLAYERS for v in p))
    sheet("squad", 20, 28, 42, (40, 90, 200))
    sheet("tf", 15, 33, 28, (200, 60, 40))
    sheet("ct", 12, 28, 42, (230, 190, 40))
    sheet("icons", 5, 16, 16, (250, 250, 250))
    # badge frames are drawn 24 left of and 48 above their row
    sheet("bdgs", 16, 48, 48, (200, 30, 30), (24, 48))
    for name, w, h, rgb in [("bg", 240, 280, (20, 60, 20)), ("mys", 20, 14, (255, 255, 255)),
                            ("hd", 120, 20, (120, 0, 0)), ("fge", 240, 70, (30, 90, 30)),
                            ("spe", 20, 12, (255, 255, 255)), ("mghl", 39, 54, (255, 220, 0)),
                            ("sbr", 26, 13, (220, 220, 220)), ("sb", 9, 12, (120, 120, 120)),
                            ("sbb", 11, 27, (220, 220, 220)), ("fgh", 51, 31, (255, 220, 0)),
                            ("tk", 27, 20, (40, 200, 40)), ("p_ins", 64, 4, (171, 16, 51)),
                            ("pup", 64, 4, (171, 16, 51)), ("sg", 15, 13, (163, 163, 163)),
                            ("sy", 15, 13, (234, 154, 0)), ("ref", 30, 40, (240, 200, 160))]:
        png(name + ".png", w, h, rgb)
