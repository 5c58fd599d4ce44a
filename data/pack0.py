"""The /0 pack's framing, shared by gen96.py, gen208.py and gen352.py: per resource a varint
length (type byte included), the type byte, then the body; a type 3 body is a varint row count
and varint-length rows."""


def varint(n):
    out = [n & 127]
    n >>= 7
    while n:
        out.insert(0, 128 | (n & 127))
        n >>= 7
    return bytes(out)


def entry(type_, body):
    return varint(len(body) + 1) + bytes([type_]) + body


def strings_body(rows):
    return varint(len(rows)) + b"".join(varint(len(r)) + r for r in rows)
