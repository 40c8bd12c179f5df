// Stands in for the app's own server: the sync / messenger backend the app reaches at its base URL
// (the REST API of network/ApiService.kt with Django-style cookie sessions `sessionid` and
// `csrftoken`), its socket.io realtime channel (network/MessengerRealtimeClient.kt), the media it
// stores and serves back under /uploads/, and the update server under /app-builds/apks/. The state
// lives in memory (store.js); the outside services behind the server are plain stand-ins
// (services.js, catalog.json).
//
// Billing answers unpaid: no group has a plan and every wallet starts with the trial tokens of the
// app's TokenWalletConfig. Endpoints under /__test__/ exist only for tests (the app never calls
// them): they queue a speech-to-text transcript, grant a plan or tokens, set the update info, and take
// the server down for a moment (an outage).
//
// Start: node stubs/server.js [--port N]   (or env PORT); listens on 127.0.0.1, port 8000 by default.
// With --exit-with-stdin it stops when its standard input closes (a test JVM that started it ended).
'use strict';
const http = require('http');
const crypto = require('crypto');
const busboy = require('busboy');
const { Server } = require('socket.io');
const store = require('./store');
const services = require('./services');

const { users, sessions, groups, iso, nowSec, touch, live } = store;

class HttpError extends Error {
  constructor(status, body) { super(body && body.error); this.status = status; this.body = body; }
}
const fail = (status, message, extra = {}) => { throw new HttpError(status, { success: false, error: message, message, ...extra }); };

function parseCookies(header) {
  const out = {};
  for (const part of String(header || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0) out[part.slice(0, i).trim()] = decodeURIComponent(part.slice(i + 1).trim());
  }
  return out;
}
function send(res, status, body, headers = {}) {
  if (body === undefined) { res.writeHead(status, headers); res.end(); return; }
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length, ...headers });
  res.end(data);
}
const sessionCookies = (s) => [`sessionid=${s.sid}; Path=/; HttpOnly; SameSite=Lax; Max-Age=1209600`,
  `csrftoken=${s.csrf}; Path=/; SameSite=Lax; Max-Age=31449600`];

function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = [];
    let size = 0;
    req.on('data', (d) => { size += d.length; if (size > 30e6) reject(new HttpError(413, { error: 'Слишком большой запрос' })); else parts.push(d); });
    req.on('end', () => resolve(Buffer.concat(parts)));
    req.on('error', reject);
  });
}
function parseMultipart(headers, raw) {
  return new Promise((resolve, reject) => {
    const fields = {}, files = {}, bb = busboy({ headers });
    bb.on('field', (name, value) => { fields[name] = value; });
    bb.on('file', (name, stream, info) => {
      const parts = [];
      stream.on('data', (d) => parts.push(d));
      stream.on('end', () => { files[name] = { filename: info.filename, mime: info.mimeType, data: Buffer.concat(parts) }; });
    });
    bb.on('close', () => resolve({ fields, files }));
    bb.on('error', () => reject(new HttpError(400, { error: 'Неверный multipart-запрос' })));
    bb.end(raw);
  });
}

// ---- routing -------------------------------------------------------------------------------------

const routes = [];
// auth: 'user' needs a session, 'optional' reads one if present, 'none' ignores it.
function route(method, pattern, handler, auth = 'user') {
  const re = new RegExp(`^${pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)')}/?$`);
  routes.push({ method, re, handler, auth });
}

let io;
const emit = (gid, event, payload) => io.to(`group:${gid}`).emit(event, { group_id: gid, ...payload });
const syncChanged = (gid, source) => emit(gid, 'communicator_sync_changed', { source_client_id: source || '' });

function group(ctx, gid) {
  const g = store.memberGroup(ctx.user, gid);
  if (g) return g;
  const exists = groups.has(Number(gid)) && !groups.get(Number(gid)).deleted;
  return fail(exists && !ctx.path.startsWith('/api/v3/sync/') ? 403 : 404, 'Группа не найдена');
}
const ownGroup = (ctx, gid) => (gid != null ? group(ctx, gid) : group(ctx, ctx.user.group_id));
function conversation(ctx, g, cid) {
  const c = g.conversations.get(Number(cid));
  return c && store.canSee(g, ctx.user, c) ? c : fail(404, 'Диалог не найден');
}
const num = (v) => (v == null || v === '' || v === 'null' ? null : Number(v));

// ---- auth ----------------------------------------------------------------------------------------

function login(ctx, user) {
  const s = store.startSession(user);
  ctx.setCookies = sessionCookies(s);
  return { success: true, user: store.userOut(user), error: null };
}
route('POST', '/api/v3/auth/register', (ctx) => {
  const { username, password, confirm_password: confirm } = ctx.body;
  const email = String(username || '').trim();
  if (!/^[^@\s]+@[^@\s]+$/.test(email)) fail(400, 'Введите корректный e-mail');
  if (!password) fail(400, 'Введите пароль');
  if (password !== confirm) fail(400, 'Пароли не совпадают');
  if (store.findUser(email)) fail(400, 'Пользователь с таким e-mail уже зарегистрирован');
  const user = store.createUser({ username: email, password });
  user.marketing_opt_in = !!ctx.body.marketing_opt_in;
  return login(ctx, user);
}, 'none');
route('POST', '/api/v3/auth/login', (ctx) => {
  const user = store.findUser(ctx.body.username ?? ctx.body.email ?? '');
  if (!user || !store.checkPassword(user, String(ctx.body.password || ''))) fail(400, 'Неверный e-mail или пароль');
  return login(ctx, user);
}, 'none');
route('POST', '/api/v3/auth/guest', (ctx) => {
  const device = ctx.body.device || {}, inst = String(device.installation_id || '');
  if (!inst) fail(400, 'Нет installation_id');
  const user = [...users.values()].find((u) => u.is_guest && u.installation_id === inst)
    || store.createUser({ username: `guest-${inst}`, guest: true, installationId: inst });
  user.device = device;
  return login(ctx, user);
}, 'none');
route('POST', '/api/v3/auth/logout', (ctx) => {
  if (ctx.session) {
    sessions.delete(ctx.session.sid);
    io.in(`session:${ctx.session.sid}`).disconnectSockets(true);
  }
  ctx.setCookies = ['sessionid=; Path=/; Max-Age=0', 'csrftoken=; Path=/; Max-Age=0'];
  return { success: true, error: null };
}, 'optional');

// ---- groups, roster, photo, stats -------------------------------------------------------------------

route('GET', '/api/groups', (ctx) => {
  if (num(ctx.query.get('user_id')) !== ctx.user.id) fail(403, 'Чужой список групп');
  const size = num(ctx.query.get('page_size')) || 100;
  return { success: true, groups: store.userGroups(ctx.user).slice(0, size).map((g) => store.groupOut(g, ctx.user, ctx.host)) };
});
route('POST', '/api/groups', (ctx) => {
  const name = String(ctx.body.name || '').trim();
  if (!name) fail(400, 'Введите название группы');
  const { group: g, created } = store.createServerGroup(ctx.user, name, ctx.body.migration_key);
  ctx.status = created ? 201 : 200;
  return { group: store.groupOut(g, ctx.user, ctx.host), created, error: null, message: null };
});
route('POST', '/api/groups/:gid/delete', (ctx) => {
  const g = group(ctx, ctx.params.gid);
  if (g.owner_id !== ctx.user.id) fail(403, 'Удалить группу может только владелец');
  g.deleted = true;
  ctx.status = 204;
});
route('POST', '/api/v3/device/roster', (ctx) => {
  if (!ctx.body.installation_id) fail(400, 'Нет installation_id');
  return { success: true, groups: store.deviceRoster(ctx.user, ctx.body), error: null };
});
route('POST', '/api/users/:uid/photo', (ctx) => {
  if (Number(ctx.params.uid) !== ctx.user.id) fail(403, 'Можно менять только своё фото');
  const photo = ctx.files.photo;
  if (!photo || !photo.data.length) fail(400, 'Нет файла photo');
  ctx.user.photo_url = store.storeMedia(ctx.base, `photos/u${ctx.user.id}`, photo.data);
  for (const g of store.userGroups(ctx.user)) {
    store.touchProfile(g, store.profiles.get(g.members.get(ctx.user.id)));
    syncChanged(g.id, '');
  }
  return { photo_url: ctx.user.photo_url, message: 'Фото обновлено' };
});
route('GET', '/api/v3/user/stats', (ctx) => {
  const g = ownGroup(ctx, num(ctx.query.get('group_id')));
  const count = (m) => [...m.values()].filter(live).length;
  return { success: true, stats: { cards_count: count(g.cards), categories_count: count(g.categories), sets_count: count(g.sets) } };
});

// ---- sync ------------------------------------------------------------------------------------------

route('GET', '/api/v3/sync/data', (ctx) => {
  const g = group(ctx, num(ctx.query.get('group_id')));
  g.last_opened_at = iso(Date.now());
  return { success: true, data: store.snapshot(g, ctx.user, -1), error: null };
});
route('POST', '/api/v3/sync/pull', (ctx) => {
  const g = ownGroup(ctx, ctx.body.group_id);
  return { success: true, data: store.snapshot(g, ctx.user, store.cursorOf(ctx.body.last_sync_timestamp)), error: null };
});
route('POST', '/api/v3/sync/push', (ctx) => {
  const g = ownGroup(ctx, ctx.body.group_id), source = ctx.body.client_id || '';
  const result = store.push(g, ctx.user, ctx.body, ctx.base);
  if (result.applied) syncChanged(g.id, source);
  for (const cid of result.conversations) emit(g.id, 'chat_message', { source_client_id: source, conversation_id: cid });
  return result.response;
});
route('POST', '/api/v3/sync/full-upload', (ctx) => {
  if (!ctx.body.upload_id) fail(400, 'Нет upload_id');
  const g = ownGroup(ctx, ctx.body.group_id);
  const result = store.fullUpload(g, ctx.user, ctx.body, ctx.base);
  syncChanged(g.id, '');
  return result;
});

// ---- cards, categories, sets and links by REST --------------------------------------------------------

function findRow(ctx, table, id, gid) {
  const list = gid != null ? [group(ctx, gid)] : store.userGroups(ctx.user);
  for (const g of list) if (g[table].has(Number(id))) return [g, g[table].get(Number(id))];
  return fail(404, 'Не найдено');
}
function upsertCategory(ctx, id) {
  const b = ctx.body;
  if (!String(b.name || '').trim()) fail(400, 'Введите название');
  const [g, row] = id != null ? findRow(ctx, 'categories', id, b.group_id) : [ownGroup(ctx, b.group_id)];
  const c = row || store.newCategory(g);
  g.categories.set(c.id, c);
  store.assign(c, b, [...store.CATEGORY_FIELDS, 'bg', 'bg_class', 'text_color', 'text_class', 'border']);
  touch(c);
  syncChanged(g.id, ctx.clientId);
  return { success: true, id: c.id, category: { id: c.id }, error: null };
}
route('POST', '/api/v3/categories', (ctx) => upsertCategory(ctx, null));
route('POST', '/api/v3/categories/:id/update', (ctx) => upsertCategory(ctx, ctx.params.id));
function upsertSet(ctx, id) {
  const b = ctx.body;
  if (!String(b.name || '').trim()) fail(400, 'Введите название');
  const [g, row] = id != null ? findRow(ctx, 'sets', id, b.group_id) : [ownGroup(ctx, b.group_id)];
  const s = row || store.newSet(g);
  g.sets.set(s.id, s);
  store.assign(s, b, store.SET_FIELDS);
  touch(s);
  const relink = (ids, linkMap, key, table) => {
    if (!Array.isArray(ids)) return;
    const want = new Set(ids.map(Number));
    for (const l of linkMap.values()) {
      if (l.set_id === s.id && live(l) && !want.has(l[key])) { l.deleted_at = iso(Date.now()); touch(l); }
    }
    for (const oid of want) if (live(g[table].get(oid))) store.upsertLink(g, linkMap, s.id, key, oid, {});
  };
  relink(b.card_ids, g.setCards, 'card_id', 'cards');
  relink(b.category_ids, g.setCategories, 'category_id', 'categories');
  syncChanged(g.id, ctx.clientId);
  return { success: true, id: s.id, set: { id: s.id }, error: null };
}
route('POST', '/api/v3/sets', (ctx) => upsertSet(ctx, null));
route('POST', '/api/v3/sets/:id', (ctx) => upsertSet(ctx, ctx.params.id));
function setCardLink(ctx, link) {
  const [g, set] = findRow(ctx, 'sets', ctx.body.set_id, null);
  if (!live(g.cards.get(Number(ctx.body.card_id))) || !live(set)) fail(404, 'Карточка или набор не найдены');
  const l = g.setCards.get(`${set.id}:${Number(ctx.body.card_id)}`);
  if (link) store.upsertLink(g, g.setCards, set.id, 'card_id', Number(ctx.body.card_id), ctx.body);
  else if (live(l)) { l.deleted_at = iso(Date.now()); touch(l); }
  syncChanged(g.id, ctx.clientId);
  return { success: true, error: null };
}
route('POST', '/api/v3/set-cards/link', (ctx) => setCardLink(ctx, true));
route('POST', '/api/v3/set-cards/unlink', (ctx) => setCardLink(ctx, false));
function upsertCard(ctx, id) {
  const f = ctx.fields;
  if (!String(f.name || '').trim()) fail(400, 'Введите название');
  const [g, row] = id != null ? findRow(ctx, 'cards', id, num(f.group_id)) : [ownGroup(ctx, num(f.group_id))];
  const c = row || store.newCard(g);
  g.cards.set(c.id, c);
  const values = { name: f.name };
  for (const k of ['category_id', 'used_at', 'border']) if (k in f) values[k] = num(f[k]);
  for (const k of ['sort_order', 'boost', 'used_counter']) if (k in f) values[k] = num(f[k]) ?? c[k];
  for (const k of ['image_url', 'thumb_url', 'event_link', 'bg', 'bg_class', 'text_color', 'text_class']) if (k in f) values[k] = num(f[k]) === null ? null : f[k];
  Object.assign(c, values);
  const file = (name, fields) => {
    const part = ctx.files[name];
    if (part && part.data.length) { const url = store.storeMedia(ctx.base, `cards/${c.id}-${name}`, part.data); for (const k of fields) c[k] = url; }
  };
  file('original_image', ['image_url', 'original_image_url']);
  file('thumb_image', ['thumb_url']);
  file('audio_file', ['audio_url']);
  let setIds = null;
  if (f.set_ids != null && f.set_ids !== '' && f.set_ids !== 'null') {
    try { setIds = JSON.parse(f.set_ids); } catch { setIds = f.set_ids.split(',').map(Number).filter((n) => !Number.isNaN(n)); }
  }
  store.applyEntity({ g, base: ctx.base }, 'cards', c, { set_ids: Array.isArray(setIds) ? setIds : undefined });
  syncChanged(g.id, ctx.clientId);
  return { success: true, id: c.id, card: { id: c.id }, error: null };
}
route('POST', '/api/v3/cards', (ctx) => upsertCard(ctx, null));
route('POST', '/api/v3/cards/:id/update', (ctx) => upsertCard(ctx, ctx.params.id));

// ---- stand-in services (token-billed where the app bills them) --------------------------------------

function spendOr402(ctx, g, feature, detail, extra = {}) {
  const e = store.spend(ctx.user, g, feature, detail);
  if (!e) fail(402, 'Недостаточно токенов', { status: 'quota_exceeded', ...extra });
  return e;
}
route('POST', '/api/words', (ctx) => {
  const words = Array.isArray(ctx.body.words) ? ctx.body.words : [];
  const text = services.sentence(words);
  if (!text) fail(400, 'Нет слов', { status: 'error' });
  const g = ctx.body.group_id != null ? group(ctx, ctx.body.group_id) : null;
  spendOr402(ctx, g, 'phrase_generation', { words }, { text: '', fallback: true });
  return { text, fallback: false, status: 'ok', message: null };
});
function imageSearch(ctx, feature, answer) {
  const text = String(ctx.query.get('text') || '').trim();
  if (!text) fail(400, 'Пустой запрос');
  const gid = num(ctx.query.get('group_id'));
  spendOr402(ctx, gid != null ? group(ctx, gid) : null, feature, { query: text });
  return answer(ctx.base, text, ctx.query.get('page'));
}
route('GET', '/api/photos', (ctx) => imageSearch(ctx, 'unsplash_image_search', services.unsplash));
route('GET', '/api/photos/yandex', (ctx) => imageSearch(ctx, 'yandex_image_search', services.yandex));
// The app's ARASAAC client (api/ApiService) carries no session cookie.
route('GET', '/api/arasaac/search', (ctx) => services.arasaac(ctx.base, ctx.query.get('keyword'), ctx.query.get('lang'),
  ctx.query.get('page'), ctx.query.get('limit')), 'none');
const audioCache = new Map();
route('POST', '/api/v2/audio', (ctx) => {
  const b = ctx.body, text = String(b.text || '').trim(), voice = b.voice || 'alena';
  if (!text) fail(400, 'Нет текста');
  const g = b.group_id != null ? group(ctx, b.group_id) : null;
  const key = crypto.createHash('sha1').update(`${voice}::${text}`).digest('hex');
  let rec = audioCache.get(key);
  if (!rec) {
    if (!b.system_preview) spendOr402(ctx, g, 'yandex_speech_synthesis', { text, voice });
    const url = store.storeMedia(ctx.base, `tts/${key}`, services.synthesize(text, voice));
    rec = { id: store.nextId('audio'), user_id: ctx.user.id, group_id: g ? g.id : null, text, voice, emotion: null, lang: 'ru-RU',
      speed: 1.0, ids: b.ids || [], file_name: url.slice(url.lastIndexOf('/') + 1), created_at: iso(Date.now()), url,
      status: 'ok', message: null, error: null };
    audioCache.set(key, rec);
  }
  return rec;
});
route('POST', '/api/v3/ai/speech-to-text', (ctx) => {
  const audio = ctx.files.audio;
  if (!audio || !audio.data.length) fail(400, 'Пустая запись');
  return { text: services.transcribe() };
});

// ---- messenger ---------------------------------------------------------------------------------------

route('POST', '/api/v3/groups/:gid/chat/cards', (ctx) => {
  const g = group(ctx, ctx.params.gid), b = ctx.body, name = String(b.name || '').trim();
  if (!name) fail(400, 'Введите название');
  const pict = b.arasaac_id != null ? services.catalog.find((e) => e.id === Number(b.arasaac_id)) : null;
  const image = pict ? services.imageUrl(ctx.base, pict, 300) : b.image_url || null;
  let c = [...g.cards.values()].find((x) => live(x) && x.name.toLowerCase() === name.toLowerCase());
  const created = !c;
  if (created) {
    c = Object.assign(store.newCard(g), { name, image_url: image, original_image_url: image,
      thumb_url: pict ? services.imageUrl(ctx.base, pict, 150) : image });
    g.cards.set(c.id, touch(c));
  }
  const set = b.set_id != null ? g.sets.get(Number(b.set_id)) : null;
  if (live(set)) store.upsertLink(g, g.setCards, set.id, 'card_id', c.id, {});
  syncChanged(g.id, '');
  ctx.status = created ? 201 : 200;
  return { card: { card_id: c.id, name: c.name, image: c.image_url }, communicator_card: store.cardOut(g, c), created,
    set_id: live(set) ? set.id : null, warning: b.set_id != null && !live(set) ? 'Набор не найден' : null };
});
const QUESTION_WORDS = ['кто', 'что', 'где', 'куда', 'когда', 'почему', 'зачем', 'как', 'какой', 'какая', 'какое', 'сколько', 'чей', 'ли'];
function planCards(g, ctx, text) {
  const ws = services.words(text), cards = [...g.cards.values()].filter(live).map((c) => [c, services.words(c.name)])
    .filter(([, cw]) => cw.length).sort((a, b) => b[1].length - a[1].length);
  const out = [];
  for (let i = 0; i < ws.length;) {
    const hit = cards.find(([, cw]) => (cw.length === 1 ? services.wordMatches(cw[0], ws[i]) : cw.every((w, k) => ws[i + k] === w)));
    if (hit) {
      const [c, cw] = hit;
      out.push({ card_id: c.id, name: c.name, unit_text: ws.slice(i, i + cw.length).join(' '), word_index: i, word_count: cw.length,
        arasaac_id: null, image: c.thumb_url || c.image_url });
      i += cw.length;
      continue;
    }
    const p = services.pictogramFor(ws[i]);
    if (p) out.push({ card_id: null, name: ws[i], unit_text: ws[i], word_index: i, word_count: 1, arasaac_id: p.id, image: services.imageUrl(ctx.base, p, 300) });
    i += 1;
  }
  return out;
}
route('POST', '/api/v3/groups/:gid/chat/dictation/cards', (ctx) => {
  const g = group(ctx, ctx.params.gid), text = String(ctx.body.text || '').trim();
  if (!text) fail(400, 'Пустой текст');
  const isQuestion = /\?\s*$/.test(text) || QUESTION_WORDS.includes(services.words(text)[0]);
  return { text, is_question: isQuestion, cards: planCards(g, ctx, text),
    quick_replies: isQuestion ? ['Да', 'Нет'].map((t) => ({ text: t, cards: planCards(g, ctx, t) })) : [] };
});
route('GET', '/api/v3/groups/:gid/conversations', (ctx) => store.conversationsOut(group(ctx, ctx.params.gid), ctx.user));
route('GET', '/api/v3/groups/:gid/messenger/settings', (ctx) => ({ settings: group(ctx, ctx.params.gid).settings, message: null }));
route('PUT', '/api/v3/groups/:gid/messenger/settings', (ctx) => {
  const g = group(ctx, ctx.params.gid), b = ctx.body;
  if (g.owner_id !== ctx.user.id) fail(403, 'Настройки меняет владелец группы');
  for (const [k, allowed] of Object.entries(store.SETTINGS_ENUMS)) if (k in b && !allowed.includes(b[k])) fail(400, `Неверное значение ${k}`);
  for (const k of store.SETTINGS_FLAGS) if (k in b && typeof b[k] !== 'boolean') fail(400, `Неверное значение ${k}`);
  for (const k of [...Object.keys(store.SETTINGS_ENUMS), ...store.SETTINGS_FLAGS]) if (k in b) g.settings[k] = b[k];
  g.settings.updated_at = iso(Date.now());
  store.syncGroupConversation(g, ctx.user);
  syncChanged(g.id, '');
  return { settings: g.settings, message: null };
});
route('GET', '/api/v3/groups/:gid/messenger/participant-voices', (ctx) => {
  const g = group(ctx, ctx.params.gid);
  return { participant_voices: store.groupProfiles(g).map((p) => store.voiceOut(g, p)), can_manage: g.owner_id === ctx.user.id,
    current_profile_id: g.members.get(ctx.user.id), message: null };
});
route('PUT', '/api/v3/groups/:gid/messenger/participant-voices/:pid', (ctx) => {
  const g = group(ctx, ctx.params.gid), b = ctx.body, p = store.profiles.get(Number(ctx.params.pid));
  if (!p || p.group_id !== g.id) fail(404, 'Участник не найден');
  if (g.owner_id !== ctx.user.id && g.members.get(ctx.user.id) !== p.id) fail(403, 'Нет прав менять этого участника');
  if ('display_name' in b && typeof b.display_name !== 'string') fail(400, 'Неверное имя');
  if ('group_conversation_member' in b && typeof b.group_conversation_member !== 'boolean') fail(400, 'Неверное значение участия');
  if (b.group_conversation_member === false && p.id === g.student_profile_id) fail(400, 'Этот участник всегда в групповом диалоге');
  if ('voice_provider' in b && !['yandex', 'browser', null].includes(b.voice_provider)) fail(400, 'Неверный провайдер голоса');
  if ('display_name' in b) p.display_name = b.display_name.trim();
  if ('group_conversation_member' in b) p.group_conversation_member = b.group_conversation_member;
  if ('voice_provider' in b) Object.assign(p, { voice_provider: b.voice_provider, voice_id: b.voice_id ?? null, browser_voice: b.browser_voice ?? null });
  p.assigned_by_id = ctx.user.id;
  store.touchProfile(g, p);
  store.syncGroupConversation(g, ctx.user);
  syncChanged(g.id, '');
  return { participant_voice: store.voiceOut(g, p), message: null };
});
route('POST', '/api/v3/groups/:gid/messenger/virtual-companion', (ctx) => {
  const g = group(ctx, ctx.params.gid), out = store.ensureCompanion(g, ctx.user);
  syncChanged(g.id, '');
  return out;
});
route('POST', '/api/v3/groups/:gid/chat/typing', (ctx) => {
  const g = group(ctx, ctx.params.gid), b = ctx.body;
  if (!b.state) fail(400, 'Нет state');
  const c = b.conversation_id != null ? conversation(ctx, g, b.conversation_id) : null;
  emit(g.id, 'chat_typing', { source_client_id: b.client_id || '', conversation_id: c ? c.id : null, state: b.state, sender: b.sender || 'user' });
  ctx.status = 204;
});
route('GET', '/api/v3/groups/:gid/conversations/:cid/messages', (ctx) => {
  const g = group(ctx, ctx.params.gid), c = conversation(ctx, g, ctx.params.cid);
  const limit = Math.max(1, num(ctx.query.get('limit')) || 500);
  return { messages: store.messagesOf(g, c).slice(-limit).map((h) => store.messageOut(g, h)), message: null };
});
function ownMessage(ctx) {
  const g = group(ctx, ctx.params.gid), c = conversation(ctx, g, ctx.params.cid), h = g.history.get(Number(ctx.params.hid));
  if (!live(h) || h.conversation_id !== c.id) fail(404, 'Сообщение не найдено');
  const acting = store.actingProfile(g, ctx.user, ctx.req.headers['x-acting-profile-id']);
  if (h.sender_profile_id !== acting && g.owner_id !== ctx.user.id) fail(403, 'Нельзя менять чужое сообщение');
  return [g, c, h];
}
function messageChanged(ctx, g, c) {
  syncChanged(g.id, ctx.clientId);
  emit(g.id, 'chat_message', { source_client_id: ctx.clientId, conversation_id: c.id });
}
route('PATCH', '/api/v3/groups/:gid/conversations/:cid/messages/:hid', (ctx) => {
  const [g, c, h] = ownMessage(ctx), b = ctx.body;
  if (typeof b.text !== 'string') fail(400, 'Нет текста');
  store.applyHistory(h, { text: b.text, cards_snapshot: b.cards || [], quick_replies: b.quick_replies || [], is_manually_edited: true });
  messageChanged(ctx, g, c);
  return { message: store.messageOut(g, h) };
});
route('DELETE', '/api/v3/groups/:gid/conversations/:cid/messages/:hid', (ctx) => {
  const [g, c, h] = ownMessage(ctx);
  h.deleted_at = iso(Date.now());
  touch(h);
  messageChanged(ctx, g, c);
  return { deleted_id: h.id };
});
route('POST', '/api/v3/groups/:gid/conversations/:cid/receipts', (ctx) => {
  const g = group(ctx, ctx.params.gid), c = conversation(ctx, g, ctx.params.cid);
  if (!Array.isArray(ctx.body.message_ids)) fail(400, 'Нет message_ids');
  const out = store.receipts(g, ctx.user, c, ctx.body);
  if (!out) fail(403, 'Профиль не участвует в диалоге');
  emit(g.id, 'chat_delivery', { source_client_id: ctx.body.client_id || '', conversation_id: c.id });
  return { ...out, message: null };
});

// ---- billing and crash reports ---------------------------------------------------------------------

route('GET', '/api/v3/billing/config', () => store.billingConfig(), 'none');
route('GET', '/api/v3/billing/user', (ctx) => store.billingStatus(ctx.user, null));
route('GET', '/api/v3/groups/:gid/billing', (ctx) => store.billingStatus(ctx.user, group(ctx, ctx.params.gid)));
route('GET', '/api/v3/billing/user/events', (ctx) => {
  const limit = Math.max(1, num(ctx.query.get('limit')) || 50);
  return { user_id: ctx.user.id, events: store.usageEvents.filter((e) => e.user_id === ctx.user.id).slice(-limit).reverse() };
});
route('POST', '/api/v3/crash-reports', (ctx) => {
  if (!Array.isArray(ctx.body.reports)) fail(400, 'Нет reports');
  for (const r of ctx.body.reports) store.crashReports.push({ ...r, user_id: ctx.user ? ctx.user.id : null, received_at: iso(Date.now()) });
  return { status: 'ok', stored: ctx.body.reports.length };
}, 'optional');

// ---- served files: uploads, catalogue images, update server ------------------------------------------

const file = (ctx, type, data) => { ctx.raw = { type, data }; };
route('GET', '/uploads/.+', (ctx) => {
  const m = store.media.get(ctx.path);
  return m ? file(ctx, m.type, m.data) : fail(404, 'Нет файла');
}, 'none');
route('GET', '/catalog/:id-:size.png', (ctx) => {
  const img = services.catalogImage(Number(ctx.params.id), Number(ctx.params.size));
  return img ? file(ctx, 'image/png', img) : fail(404, 'Нет картинки');
}, 'none');
route('GET', '/app-builds/apks/update-info-prod.json', (ctx) => services.updateInfo(ctx.base), 'none');
route('GET', '/app-builds/apks/[^/]+\\.apk', (ctx) => file(ctx, 'application/vnd.android.package-archive', services.apk), 'none');

// ---- test-only endpoints -------------------------------------------------------------------------------

route('POST', '/__test__/speech-to-text', (ctx) => ({ queued: services.queueTranscript(ctx.body.text ?? '') }), 'none');
route('POST', '/__test__/grant-plan', (ctx) => {
  const g = groups.get(Number(ctx.body.group_id));
  if (!g) fail(404, 'Группа не найдена');
  g.subscribe_until = ctx.body.until != null ? Number(ctx.body.until) : nowSec() + 30 * 86400;
  g.plan_key = ctx.body.plan || 'pro';
  return { group_id: g.id, subscribe_until: g.subscribe_until, plan: g.plan_key };
}, 'none');
route('POST', '/__test__/grant-tokens', (ctx) => {
  const b = ctx.body, g = b.group_id != null ? groups.get(Number(b.group_id)) : null, u = users.get(Number(b.user_id));
  if (!g && !u) fail(404, 'Нужен group_id или user_id');
  const w = g ? store.wallet('group', g.id) : store.wallet('user', u.id);
  w.balance += Number(b.tokens) || 0;
  return { token_balance: w.balance };
}, 'none');
// The server goes down for `ms` milliseconds (listener and open connections closed), then listens again.
route('POST', '/__test__/outage', (ctx) => {
  const ms = Math.min(30000, Math.max(0, Number(ctx.body.ms) || 1000));
  ctx.after = () => {
    server.close();
    server.closeAllConnections();
    setTimeout(() => server.listen(port, '127.0.0.1'), ms);
  };
  return { down_ms: ms };
}, 'none');
route('POST', '/__test__/update-info', (ctx) => { services.setUpdate(ctx.body); return services.updateInfo(ctx.base); }, 'none');

// ---- request handling ------------------------------------------------------------------------------

function sessionOf(cookies) {
  const s = sessions.get(cookies.sessionid);
  return s && users.has(s.user_id) ? s : null;
}
async function handle(req, res) {
  // Repeated slashes in the path are merged, as a web server in front of the app's server does.
  const url = new URL(req.url.replace(/^[^?]*/, (p) => p.replace(/\/{2,}/g, '/')), 'http://stub');
  const method = req.method === 'HEAD' ? 'GET' : req.method;
  const host = req.headers.host || `127.0.0.1:${port}`;
  const ctx = { req, path: url.pathname, query: url.searchParams, base: `http://${host}`, host,
    body: {}, fields: {}, files: {}, status: 200, clientId: String(req.headers['x-client-id'] || '') };
  try {
    let found = null;
    for (const r of routes) {
      const m = r.method === method && r.re.exec(ctx.path);
      if (m) { found = r; ctx.params = m.groups || {}; break; }
    }
    if (!found) fail(404, 'Не найдено');
    const cookies = parseCookies(req.headers.cookie);
    ctx.session = found.auth === 'none' ? null : sessionOf(cookies);
    ctx.user = ctx.session && users.get(ctx.session.user_id);
    if (found.auth === 'user' && !ctx.user) fail(401, 'Требуется вход');
    if (ctx.user && ctx.user.is_guest && ctx.path.startsWith('/api/v3/sync/')) fail(403, 'Гостевая сессия не синхронизируется');
    const csrf = req.headers['x-csrftoken'];
    if (ctx.session && csrf !== undefined && csrf !== cookies.csrftoken && !['GET', 'HEAD'].includes(req.method)) fail(400, 'Неверный CSRF-токен');
    if (['POST', 'PUT', 'PATCH', 'DELETE'].includes(method)) {
      const raw = await readBody(req), type = String(req.headers['content-type'] || '');
      if (type.startsWith('multipart/form-data')) Object.assign(ctx, await parseMultipart(req.headers, raw));
      else if (raw.length) {
        try { ctx.body = JSON.parse(raw.toString('utf8')) || {}; } catch { fail(400, 'Неверный JSON'); }
      }
    }
    const out = await found.handler(ctx);
    const headers = ctx.setCookies ? { 'Set-Cookie': ctx.setCookies } : {};
    if (ctx.raw) send(res, 200, ctx.raw.data, { ...headers, 'Content-Type': ctx.raw.type });
    else send(res, ctx.status, ctx.status === 204 ? undefined : out, headers);
    if (ctx.after) res.once('finish', () => setImmediate(ctx.after));
  } catch (e) {
    if (!(e instanceof HttpError)) console.error('stubs:', e);
    if (!res.headersSent) send(res, e.status || 500, e.body || { success: false, error: 'Внутренняя ошибка', message: String(e) });
  }
  if (process.env.STUBS_LOG) console.log(`stubs: ${req.method} ${ctx.path} -> ${res.statusCode}`);
}

// ---- realtime (socket.io) -----------------------------------------------------------------------------

function attachRealtime(server) {
  io = new Server(server, { serveClient: false });
  io.use((socket, next) => {
    const s = sessionOf(parseCookies(socket.request.headers.cookie));
    if (!s) return next(new Error('unauthorized'));
    socket.data.sid = s.sid;
    return next();
  });
  io.on('connection', (socket) => {
    socket.join(`session:${socket.data.sid}`);
    socket.on('communicator_sync_join', (p) => {
      const gid = Number(p && p.group_id), s = sessions.get(socket.data.sid);
      const g = s && store.memberGroup(users.get(s.user_id), gid);
      if (!g) { socket.emit('communicator_sync_rejected', { group_id: gid, reason: s ? 'not_a_member' : 'session_expired' }); return; }
      socket.join(`group:${gid}`);
      socket.emit('communicator_sync_joined', { group_id: gid, client_id: p.client_id || '' });
    });
    socket.on('communicator_sync_leave', (p) => socket.leave(`group:${Number(p && p.group_id)}`));
  });
}

const argPort = process.argv.indexOf('--port');
const port = Number(argPort > 0 ? process.argv[argPort + 1] : process.env.PORT || 8000);
const server = http.createServer((req, res) => { handle(req, res); });
attachRealtime(server);
server.listen(port, '127.0.0.1', () => console.log(`stubs: listening on http://127.0.0.1:${server.address().port}/`));
// A test harness that starts the server passes this flag, so the server ends with it (its stdin closes).
if (process.argv.includes('--exit-with-stdin')) process.stdin.on('end', () => process.exit(0)).resume();
