// Stand-ins for the outside services behind the app's server, each computing from its input:
// the sentence generator (LLM) behind api/words, speech-to-text behind api/v3/ai/speech-to-text,
// Yandex speech synthesis behind api/v2/audio, ARASAAC / Unsplash / Yandex image search over the
// small local catalogue in catalog.json (solid-colour PNGs made here), and the update server that
// hands out update-info-prod.json and an APK under app-builds/apks/.
'use strict';
const crypto = require('crypto');
const zlib = require('zlib');
const catalog = require('./catalog.json').images;

// ---- sentence generation: the words joined, capitalised, with a full stop ----
function sentence(words) {
  const text = words.map((w) => String(w).trim()).filter(Boolean).join(' ');
  if (!text) return '';
  const s = text[0].toUpperCase() + text.slice(1);
  return /[.!?…]$/.test(s) ? s : `${s}.`;
}

// ---- speech-to-text: answers with the transcript a test queued for the next recording ----
const transcripts = [];
const queueTranscript = (text) => transcripts.push(String(text));
const transcribe = () => (transcripts.length ? transcripts.shift() : '');

// ---- speech synthesis: a WAV tone; pitch from text and voice, length from the text ----
function synthesize(text, voice) {
  const rate = 8000, h = crypto.createHash('sha1').update(`${voice}::${text}`).digest();
  const freq = 220 + (h.readUInt16BE(0) % 660), n = Math.round(rate * Math.min(3, Math.max(0.3, text.length * 0.06)));
  const buf = Buffer.alloc(44 + n * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + n * 2, 4); buf.write('WAVEfmt ', 8); buf.writeUInt32LE(16, 16);
  buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22); buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate * 2, 28);
  buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34); buf.write('data', 36); buf.writeUInt32LE(n * 2, 40);
  for (let i = 0; i < n; i++) {
    const fade = Math.min(1, i / 200, (n - i) / 200);
    buf.writeInt16LE(Math.round(Math.sin((2 * Math.PI * freq * i) / rate) * 12000 * fade), 44 + i * 2);
  }
  return buf;
}

// ---- images: solid-colour PNGs ----
const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4), crc = Buffer.alloc(4), body = Buffer.concat([Buffer.from(type), data]);
  len.writeUInt32BE(data.length);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([len, body, crc]);
}
function png(colour, size) {
  const rgb = [1, 3, 5].map((i) => parseInt(colour.slice(i, i + 2), 16));
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set(rgb, 1 + x * 3);
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}
const catalogImage = (id, size) => {
  const e = catalog.find((x) => x.id === id);
  return e ? png(e.colour, Math.min(1024, Math.max(16, size))) : null;
};

// ---- image search over the catalogue ----
const words = (text) => String(text || '').toLowerCase().replace(/ё/g, 'е').match(/[\p{L}\p{N}]+/gu) || [];
const keywordsOf = (e, lang) => (lang === 'ru' || lang === 'en' ? e.keywords[lang] : [...e.keywords.ru, ...e.keywords.en]);
// A word matches a keyword exactly, or by a shared stem (so "кошку" finds "кошка").
function wordMatches(keyword, word) {
  const kw = keyword.toLowerCase().replace(/ё/g, 'е');
  if (kw === word) return true;
  return kw.length >= 4 && word.length >= 3 && (kw.startsWith(word) || word.startsWith(kw.slice(0, Math.max(3, kw.length - 2))));
}
function search(text, lang) {
  const ws = words(text);
  return catalog.filter((e) => ws.some((w) => keywordsOf(e, lang).some((k) => wordMatches(k, w))));
}
const imageUrl = (base, e, size) => `${base}/catalog/${e.id}-${size}.png`;
function page(list, pageNo, perPage) {
  const p = Math.max(1, Number(pageNo) || 1);
  return list.slice((p - 1) * perPage, p * perPage);
}
function unsplash(base, text, pageNo) {
  const found = search(text);
  return { total: found.length, total_pages: Math.ceil(found.length / 10),
    results: page(found, pageNo, 10).map((e) => ({ id: `photo-${e.id}`, alt_description: e.keywords.en[0],
      urls: { raw: imageUrl(base, e, 600), full: imageUrl(base, e, 600), regular: imageUrl(base, e, 300),
        small: imageUrl(base, e, 150), thumb: imageUrl(base, e, 64) } })) };
}
const yandex = (base, text, pageNo) =>
  page(search(text), pageNo, 10).map((e) => ({ image_url: imageUrl(base, e, 600), thumb_url: imageUrl(base, e, 150) }));
function arasaac(base, keyword, lang, pageNo, limit) {
  const found = search(keyword, lang), lim = Math.max(1, Math.min(100, Number(limit) || 8));
  return { total: found.length, results: page(found, pageNo, lim).map((e) => ({ _id: e.id,
    local_image_url: imageUrl(base, e, 300), keywords: keywordsOf(e, lang || 'ru').map((keyword) => ({ keyword })) })) };
}
const pictogramFor = (word) => catalog.find((e) => keywordsOf(e).some((k) => wordMatches(k, word)));

// ---- update server ----
const update = { versionCode: 2205, versionName: '0.2205', releaseDate: new Date().toISOString(), releaseNotes: 'Исправления и улучшения' };
// An empty ZIP archive whose comment pads it to 32 KiB, so a download has something to count.
const apk = Buffer.concat([Buffer.from([0x50, 0x4b, 0x05, 0x06]), Buffer.alloc(16), Buffer.from([0x00, 0x80]), Buffer.alloc(0x8000, 0x20)]);
const updateInfo = (base) => ({ ...update, apkUrl: `${base}/app-builds/apks/govori-${update.versionName}.apk`, fileSize: apk.length });
function setUpdate(patch) {
  for (const k of ['versionCode', 'versionName', 'releaseDate', 'releaseNotes']) if (patch[k] !== undefined) update[k] = patch[k];
}

module.exports = { sentence, queueTranscript, transcribe, synthesize, catalogImage, unsplash, yandex, arasaac, words, wordMatches,
  pictogramFor, imageUrl, updateInfo, setUpdate, apk, catalog };
