// Files: GET /files/<name>. A file an area stored in app.files (name -> {type, data}, e.g. an
// upload) is served first; the pictures seed.json names (/files/a55-1.png, logos, campaign
// pictures), which no real file backs, are answered with a small placeholder PNG of one colour
// derived from the name, so the app's images show something. Any other name is 404.
'use strict';

const zlib = require('zlib');

const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k += 1) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
const crc32 = (buf) => {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
};

function chunk(type, data) {
  const out = Buffer.alloc(12 + data.length);
  out.writeUInt32BE(data.length, 0);
  out.write(type, 4, 'ascii');
  data.copy(out, 8);
  out.writeUInt32BE(crc32(out.subarray(4, 8 + data.length)), 8 + data.length);
  return out;
}

/** A size x size 8-bit RGB PNG filled with one colour. */
function solidPng([r, g, b], size = 16) {
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // truecolour; compression, filter and interlace stay 0
  const row = Buffer.from([0, ...Array(size).fill([r, g, b]).flat()]); // filter byte, then pixels
  const pixels = zlib.deflateSync(Buffer.concat(Array(size).fill(row)));
  return Buffer.concat([
    Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
    chunk('IHDR', header), chunk('IDAT', pixels), chunk('IEND', Buffer.alloc(0)),
  ]);
}

/** Every "/files/<name>" string anywhere in the seed. */
function seedPictures(value, found = new Set()) {
  if (typeof value === 'string' && value.startsWith('/files/')) found.add(value.slice(7));
  else if (value && typeof value === 'object') Object.values(value).forEach((v) => seedPictures(v, found));
  return found;
}

module.exports = (app) => {
  app.files = new Map();
  const pictures = seedPictures(app.seed);

  app.route('GET', '/files/{name}', (req) => {
    const name = req.params.name;
    const stored = app.files.get(name);
    if (stored) return new app.Raw(200, stored.type, stored.data);
    if (!pictures.has(name)) app.fail(404, 'فایل پیدا نشد');
    // A light colour per name (three bytes of its checksum, kept in the upper half).
    const h = crc32(Buffer.from(name));
    return new app.Raw(200, 'image/png', solidPng([128 + (h & 0x7f), 128 + ((h >>> 8) & 0x7f), 128 + ((h >>> 16) & 0x7f)]));
  });
};
