// Stands in for the state of the app's own server (its database): users and cookie sessions,
// workspace groups with owners and profiles, the per-group sync tables (cards, categories, sets,
// set links, history, config) with sync_version and soft deletes, conversations, receipts,
// messenger settings, participant voices, token wallets, crash reports and the device roster.
// Everything lives in memory for the life of one server process.
'use strict';
const crypto = require('crypto');

const TRIAL_TOKENS = 20; // TokenWalletConfig.trial_tokens
const WARNING_THRESHOLD = 10; // TokenWalletConfig.warning_threshold
const USAGE_LIMITS = {
  phrase_generation: { warning_threshold: 10, token_cost: 1, admin_notice_max_displays: 3, title: 'Генерация фраз' },
  unsplash_image_search: { warning_threshold: 10, token_cost: 1, admin_notice_max_displays: 3, title: 'Поиск изображений Unsplash' },
  yandex_image_search: { warning_threshold: 10, token_cost: 1, admin_notice_max_displays: 3, title: 'Поиск изображений Яндекс' },
  yandex_speech_synthesis: { warning_threshold: 10, token_cost: 1, admin_notice_max_displays: 3, title: 'Яндекс-озвучка' },
};
const PLANS = {
  pro: { key: 'pro', title: 'Pro', description: 'Серверная синхронизация, мессенджер и диктовка', category: 'subscription',
    billing_period_months: 1, price_amounts: { RUB: 490 }, monthly_tokens: 500, tokens: 500, enabled: true, purchase_mode: 'web' },
};
const SETTINGS_ENUMS = {
  mode: ['communicator_only', 'communicator_with_history', 'messenger'],
  quick_reply_behavior: ['send_immediately', 'edit_before_send'],
  own_message_tap_behavior: ['send_again', 'speak_only', 'ask'],
  incoming_autoplay_default: ['off', 'tts', 'original'],
};
const SETTINGS_FLAGS = ['group_conversation_enabled', 'single_device_dialogue_enabled', 'user_input_cards', 'user_input_text', 'user_input_audio'];
const CONFIG_KEYS = ['active_set_id', 'theme', 'cards_in_folders', 'cards_scroll_by_screen', 'cards_voice_provider',
  'cards_browser_voice', 'cards_voice', 'show_disabled_cards', 'cards_sort', 'click_card_behavior', 'use_ai_phrase_generation',
  'cards_delete_after_play', 'close_category_on_card_selection', 'pattern_lock_enabled', 'pattern_lock',
  'communicator_tg_enabled', 'communicator_tg_bot_token', 'communicator_tg_chat_ids'];

const users = new Map(), sessions = new Map(), groups = new Map(), profiles = new Map();
const wallets = new Map(), usageEvents = [], crashReports = [], devices = new Map(), media = new Map();
const counters = {};
const nextId = (kind) => (counters[kind] = (counters[kind] || 0) + 1);

// Every change gets a strictly increasing millisecond stamp; the pull cursor is the ISO form of one.
let lastSeq = 0;
const tick = () => (lastSeq = Math.max(Date.now(), lastSeq + 1));
const iso = (ms) => (ms == null ? null : new Date(ms).toISOString());
const nowSec = () => Math.floor(Date.now() / 1000);
function touch(row) {
  row._seq = tick();
  row.updated_at = iso(row._seq);
  row.sync_version = (row.sync_version || 0) + 1;
  return row;
}
const live = (row) => row && !row.deleted_at;
const has = (o, k) => o != null && Object.prototype.hasOwnProperty.call(o, k);
const token = () => crypto.randomBytes(24).toString('hex');

// ---- users and sessions ------------------------------------------------------------------------

function hashPassword(password, salt = crypto.randomBytes(8).toString('hex')) {
  return `${salt}$${crypto.scryptSync(password, salt, 32).toString('hex')}`;
}
function checkPassword(user, password) {
  const [salt] = user.password.split('$');
  return hashPassword(password, salt) === user.password;
}
function findUser(username) {
  const key = String(username).trim().toLowerCase();
  for (const u of users.values()) if (!u.is_guest && u.username.toLowerCase() === key) return u;
  return null;
}
function createUser({ username, password, guest, installationId }) {
  const u = { id: nextId('user'), username, email: guest ? null : username, password: guest ? '' : hashPassword(password),
    is_guest: !!guest, installation_id: installationId || null, photo_url: null, created_at: iso(Date.now()) };
  users.set(u.id, u);
  const name = guest ? 'Гость' : username.split('@')[0];
  u.group_id = createGroup(u, guest ? 'Гостевая группа' : `Группа ${name}`).id;
  return u;
}
function startSession(user) {
  const s = { sid: token(), csrf: token(), user_id: user.id, created_at: Date.now() };
  sessions.set(s.sid, s);
  return s;
}
function userOut(u) {
  const g = groups.get(u.group_id);
  const p = g && profiles.get(g.members.get(u.id));
  return { id: u.id, username: u.username, email: u.email, group_id: u.group_id, is_staff: false, is_superuser: false,
    profile: { id: p ? p.id : null, photo_url: u.photo_url, role: u.is_guest ? 'guest' : 'owner' } };
}

// ---- groups and profiles -----------------------------------------------------------------------

function createGroup(owner, name, extra = {}) {
  const g = { id: nextId('group'), name, owner_id: owner.id, created_at: iso(Date.now()), last_opened_at: null,
    subscribe_until: null, plan_key: null, deleted: false, device_mirror: false, migration_key: null,
    members: new Map(), settings: { mode: 'communicator_only', group_conversation_enabled: false,
      single_device_dialogue_enabled: false, quick_reply_behavior: 'send_immediately', own_message_tap_behavior: 'send_again',
      incoming_autoplay_default: 'tts', user_input_cards: true, user_input_text: false, user_input_audio: false,
      updated_at: iso(Date.now()) },
    cards: new Map(), categories: new Map(), sets: new Map(), setCards: new Map(), setCategories: new Map(),
    history: new Map(), config: null, conversations: new Map(), participants: new Map(), receipts: new Map(),
    createdKeys: new Map(), uploads: new Map(), ...extra };
  groups.set(g.id, g);
  const student = addProfile(g, { user_id: owner.id, kind: 'user', name: owner.is_guest ? 'Гость' : owner.username.split('@')[0] });
  g.members.set(owner.id, student.id);
  g.student_profile_id = student.id;
  g.companion_profile_id = addProfile(g, { user_id: null, kind: 'companion', name: 'Собеседник' }).id;
  addConversation(g, 'self', `self:${student.id}`, owner.id, [student.id]);
  return g;
}
function addProfile(g, { user_id, kind, name }) {
  const p = touch({ id: nextId('profile'), group_id: g.id, user_id, kind, name, display_name: '', group_conversation_member: true,
    voice_provider: null, voice_id: null, browser_voice: null, assigned_by_id: null, created_at: iso(Date.now()) });
  profiles.set(p.id, p);
  return p;
}
const profileName = (p) => p.display_name || p.name;
const profilePhoto = (p) => (p.user_id && users.get(p.user_id) ? users.get(p.user_id).photo_url : null);
function memberGroup(user, gid) {
  const g = groups.get(Number(gid));
  return g && !g.deleted && g.members.has(user.id) ? g : null;
}
function groupOut(g, user, host) {
  const own = g.owner_id === user.id;
  return { id: g.id, group_id: g.id, display_name: g.name, name: g.name, host, owner_id: g.owner_id, owner: { id: g.owner_id },
    role: own ? 'owner' : 'member', ownership: own ? 'owner' : 'member', membership: 'active', last_opened_at: g.last_opened_at,
    last_opened: g.last_opened_at, subscribe_until: g.subscribe_until, device_mirror: g.device_mirror };
}
function userGroups(user) {
  return [...groups.values()].filter((g) => !g.deleted && g.members.has(user.id));
}
function createServerGroup(user, name, migrationKey) {
  if (migrationKey) {
    const found = userGroups(user).find((g) => g.migration_key === migrationKey && g.owner_id === user.id);
    if (found) return { group: found, created: false };
  }
  return { group: createGroup(user, name, { migration_key: migrationKey || null }), created: true };
}

// Device roster: each local group of an installation gets a server "device mirror" group.
function deviceRoster(user, body) {
  const inst = String(body.installation_id || '');
  devices.set(inst, { installation_id: inst, device: body.device || null, user_id: user.id, reported_at: iso(Date.now()),
    groups: body.groups || [] });
  return (body.groups || []).map((lg) => {
    let g = lg.server_group_id != null ? memberGroup(user, lg.server_group_id) : null;
    if (!g) {
      g = [...groups.values()].find((x) => !x.deleted && x.device_mirror && x.installation_id === inst && x.local_id === lg.local_id);
      if (g && !g.members.has(user.id)) {
        const prev = users.get(g.owner_id);
        if (prev && prev.is_guest && !user.is_guest) transferGroup(g, prev, user);
        else g = null;
      }
    }
    if (!g) g = createGroup(user, lg.name || `#${lg.local_id}`, { device_mirror: true, installation_id: inst, local_id: lg.local_id });
    g.roster = { cards: lg.cards, categories: lg.categories, sets: lg.sets, history_events: lg.history_events, last_used_at: lg.last_used_at };
    return { local_id: lg.local_id, group_id: g.id };
  });
}
function transferGroup(g, from, to) {
  const pid = g.members.get(from.id);
  g.members.delete(from.id);
  g.members.set(to.id, pid);
  g.owner_id = to.id;
  const p = profiles.get(pid);
  p.user_id = to.id;
  p.name = to.username.split('@')[0];
  touchProfile(g, p);
}

// ---- serialisation of sync rows ---------------------------------------------------------------

const liveLinks = (g, map, pred) => [...map.values()].filter((l) => live(l) && pred(l));
function cardOut(g, c) {
  const links = liveLinks(g, g.setCards, (l) => l.card_id === c.id && live(g.sets.get(l.set_id)));
  return { id: c.id, name: c.name, event_link: c.event_link, bg: c.bg, bg_class: c.bg_class, text_color: c.text_color,
    text_class: c.text_class, border: c.border, image_url: c.image_url, thumb_url: c.thumb_url, audio_url: c.audio_url,
    original_image_url: c.original_image_url, category_id: c.category_id, set_ids: links.map((l) => l.set_id),
    unavailable_in_set: links.filter((l) => l.unavailable_now).map((l) => l.set_id), unavailable_now: c.unavailable_now,
    boost: c.boost, used_counter: c.used_counter, used_at: c.used_at, created_at: c.created_at, updated_at: c.updated_at,
    deleted_at: c.deleted_at, sync_version: c.sync_version, sort_order: c.sort_order };
}
function categoryOut(g, c) {
  return { id: c.id, name: c.name, parent_id: c.parent_id, bg: c.bg, bg_class: c.bg_class, text_color: c.text_color,
    text_class: c.text_class, border: c.border, sort_order: c.sort_order, boost: c.boost,
    set_ids: liveLinks(g, g.setCategories, (l) => l.category_id === c.id && live(g.sets.get(l.set_id))).map((l) => l.set_id),
    created_at: c.created_at, updated_at: c.updated_at, deleted_at: c.deleted_at, sync_version: c.sync_version };
}
function setOut(g, s) {
  return { id: s.id, name: s.name, sort_order: s.sort_order,
    card_ids: liveLinks(g, g.setCards, (l) => l.set_id === s.id && live(g.cards.get(l.card_id))).map((l) => l.card_id),
    category_ids: liveLinks(g, g.setCategories, (l) => l.set_id === s.id && live(g.categories.get(l.category_id))).map((l) => l.category_id),
    created_at: s.created_at, updated_at: s.updated_at, deleted_at: s.deleted_at, sync_version: s.sync_version,
    show_disabled_cards: s.show_disabled_cards, cards_in_folders: s.cards_in_folders, click_card_behavior: s.click_card_behavior };
}
const LINK_KEYS = ['set_id', 'card_id', 'category_id', 'unavailable_now', 'order', 'boost', 'used_counter', 'used_at',
  'created_at', 'updated_at', 'deleted_at', 'sync_version'];
const linkOut = (l) => Object.fromEntries(LINK_KEYS.filter((k) => has(l, k)).map((k) => [k, l[k]]));
function historyOut(g, h) {
  const set = h.set_id != null ? g.sets.get(h.set_id) : null, cards = snapshotOf(g, h);
  return { id: h.id, server_id: h.id, group_id: g.id, set_id: h.set_id, set_name: set ? set.name : null, type: h.type,
    is_phrase: h.type ? h.type === 'phrase' : null, is_llm_generated: h.is_llm_generated, is_manually_edited: h.is_manually_edited,
    text: h.text, card_ids: h.card_ids, created_at: h.created_at, updated_at: h.updated_at_sec, conversation_id: h.conversation_id,
    sender_profile_id: h.sender_profile_id, created_by_account_id: h.created_by_account_id, client_message_id: h.client_message_id,
    in_reply_to_id: h.in_reply_to_id, input_mode: h.input_mode, channel: h.channel, sender: h.sender, combo_key: null,
    cards, cards_snapshot: cards, quick_replies: h.quick_replies, delivered_at: h.delivered_at };
}
// A message sent with card ids alone shows those cards, as the group holds them.
const snapshotOf = (g, h) => (h.cards_snapshot.length ? h.cards_snapshot : h.card_ids.map((id) => g.cards.get(id)).filter(Boolean)
  .map((c) => ({ card_id: c.id, name: c.name, image: c.image_url })));
const configOut = (c) => ({ ...c.fields, created_at: c.created_at, updated_at: c.updated_at, sync_version: c.sync_version });
const conversationOut = (c) => ({ id: c.id, group_id: c.group_id, kind: c.kind, identity_key: c.identity_key,
  created_by_id: c.created_by_id, last_message_at: c.last_message_at, created_at: c.created_at, updated_at: c.updated_at,
  deleted_at: c.deleted_at });
function participantOut(p) {
  const pr = profiles.get(p.profile_id);
  return { id: p.id, conversation_id: p.conversation_id, profile_id: p.profile_id, profile_name: profileName(pr),
    profile_photo_url: profilePhoto(pr), participant_kind: pr.kind, notifications_enabled: true,
    last_read_history_id: p.last_read_history_id, joined_at: p.created_at, left_at: p.left_at, created_at: p.created_at,
    updated_at: p.updated_at };
}
const participantSettingsOut = (p) => ({ id: p.id, group_id: p.group_id, profile_id: p.id, display_name: p.display_name,
  group_conversation_member: p.group_conversation_member, voice_provider: p.voice_provider, voice_id: p.voice_id,
  browser_voice: p.browser_voice, assigned_by_id: p.assigned_by_id, created_at: p.created_at, updated_at: p.updated_at });
const receiptOut = (r) => ({ id: r.id, group_id: r.group_id, conversation_id: r.conversation_id, history_id: r.history_id,
  participant_id: r.participant_id, participant_profile_id: r.participant_profile_id, delivered_at: r.delivered_at,
  read_at: r.read_at, updated_at: r.updated_at });

// Full snapshot (since = -1) or the rows changed after the cursor, as the user may see them.
function snapshot(g, user, since) {
  const changed = (r) => r._seq > since;
  const pick = (map, out, extra = () => true) => [...map.values()].filter((r) => changed(r) && extra(r)).map(out);
  const convIds = new Set(visibleConversations(g, user).map((c) => c.id));
  const data = {
    cards: pick(g.cards, (c) => cardOut(g, c)), categories: pick(g.categories, (c) => categoryOut(g, c)),
    sets: pick(g.sets, (s) => setOut(g, s)), set_cards: pick(g.setCards, linkOut), set_categories: pick(g.setCategories, linkOut),
    conversations: pick(g.conversations, conversationOut, (c) => convIds.has(c.id)),
    conversation_participants: pick(g.participants, participantOut, (p) => convIds.has(p.conversation_id)),
    messenger_participant_settings: [...profiles.values()].filter((p) => p.group_id === g.id && changed(p)).map(participantSettingsOut),
    message_receipts: pick(g.receipts, receiptOut, (r) => convIds.has(r.conversation_id)),
    history: pick(g.history, (h) => historyOut(g, h), (h) => live(h) && (h.conversation_id == null || convIds.has(h.conversation_id))),
    config: g.config && changed(g.config) ? configOut(g.config) : null,
    sync_timestamp: iso(lastSeq || tick()),
  };
  return data;
}
const cursorOf = (ts) => {
  const ms = ts ? Date.parse(ts) : NaN;
  return Number.isNaN(ms) ? -1 : ms;
};

// ---- push ---------------------------------------------------------------------------------------

const CARD_FIELDS = ['name', 'category_id', 'sort_order', 'boost', 'unavailable_now', 'used_counter', 'used_at'];
const CATEGORY_FIELDS = ['name', 'parent_id', 'sort_order', 'boost'];
const SET_FIELDS = ['name', 'sort_order', 'show_disabled_cards', 'cards_in_folders', 'click_card_behavior'];
const LINK_FIELDS = ['unavailable_now', 'order', 'boost', 'used_counter', 'used_at'];
const STYLE_FIELDS = ['event_link', 'bg', 'bg_class', 'text_color', 'text_class', 'border', 'image_url', 'thumb_url', 'audio_url'];
function assign(row, src, fields) {
  for (const f of fields) if (src[f] !== undefined && src[f] !== null) row[f] = src[f];
}
const newCard = (g) => ({ id: nextId('card'), group_id: g.id, name: '', category_id: null, sort_order: 0, boost: 0,
  unavailable_now: false, used_counter: 0, used_at: null, image_url: null, thumb_url: null, audio_url: null,
  original_image_url: null, event_link: null, bg: null, bg_class: null, text_color: null, text_class: null, border: null,
  created_at: iso(Date.now()), deleted_at: null });
const newCategory = (g) => ({ id: nextId('category'), group_id: g.id, name: '', parent_id: null, sort_order: 0, boost: 0,
  bg: null, bg_class: null, text_color: null, text_class: null, border: null, created_at: iso(Date.now()), deleted_at: null });
const newSet = (g) => ({ id: nextId('set'), group_id: g.id, name: '', sort_order: 0, show_disabled_cards: null,
  cards_in_folders: null, click_card_behavior: null, created_at: iso(Date.now()), deleted_at: null });
const TABLES = {
  cards: { type: 'card', map: 'cards', fields: CARD_FIELDS, make: newCard },
  categories: { type: 'category', map: 'categories', fields: CATEGORY_FIELDS, make: newCategory },
  sets: { type: 'set', map: 'sets', fields: SET_FIELDS, make: newSet },
};

// Makes the live links of one card (or category) to sets exactly the given list.
function setMembership(g, linkMap, ownKey, ownId, setIds) {
  const want = new Set(setIds.map(Number));
  for (const l of linkMap.values()) {
    if (l[ownKey] !== ownId) continue;
    if (live(l) && !want.has(l.set_id)) { l.deleted_at = iso(Date.now()); touch(l); }
    if (want.has(l.set_id)) { if (l.deleted_at) { l.deleted_at = null; touch(l); } want.delete(l.set_id); }
  }
  for (const sid of want) if (g.sets.has(sid)) upsertLink(g, linkMap, sid, ownKey, ownId, {});
}
function upsertLink(g, linkMap, setId, ownKey, ownId, fields) {
  const key = `${setId}:${ownId}`;
  let l = linkMap.get(key);
  if (!l) {
    l = { set_id: setId, [ownKey]: ownId, order: 0, boost: 0, created_at: iso(Date.now()), deleted_at: null };
    if (ownKey === 'card_id') Object.assign(l, { unavailable_now: false, used_counter: 0, used_at: null });
    linkMap.set(key, l);
  }
  l.deleted_at = null;
  assign(l, fields, LINK_FIELDS);
  return touch(l);
}

function pushEntity(ctx, kind, ch) {
  const { g } = ctx, t = TABLES[kind], table = g[t.map], op = ch.operation;
  const conflict = (code, row) => ctx.conflicts.push({ type: t.type, id: ch.id ?? null, conflict: code,
    server_version: row ? row.sync_version : null, client_version: ch.sync_version ?? null });
  if (op === 'create') {
    const key = `${kind}:${ctx.clientId}:${ch.local_id}`;
    let row = ch.local_id != null ? table.get(g.createdKeys.get(key)) : null;
    if (!row) {
      row = t.make(g);
      table.set(row.id, row);
      if (ch.local_id != null) g.createdKeys.set(key, row.id);
    }
    applyEntity(ctx, kind, row, ch);
    if (ch.local_id != null) (ctx.created[kind] ||= {})[String(ch.local_id)] = row.id;
    return true;
  }
  const row = ch.id != null ? table.get(Number(ch.id)) : null;
  if (!row) return conflict('not_found');
  if (ch.sync_version != null && ch.sync_version < row.sync_version) return conflict('version_mismatch', row);
  if (op === 'update') applyEntity(ctx, kind, row, ch);
  else if (op === 'delete') { if (!row.deleted_at) { row.deleted_at = iso(Date.now()); touch(row); } }
  else if (op === 'restore') { if (row.deleted_at) { row.deleted_at = null; touch(row); } }
  else if (op === 'hard_delete') {
    if (!row.deleted_at) return conflict('not_in_trash', row);
    table.delete(row.id);
    const own = { cards: 'card_id', categories: 'category_id', sets: 'set_id' }[kind];
    for (const m of [g.setCards, g.setCategories]) for (const [k, l] of m) if (l[own] === row.id) m.delete(k);
  } else return conflict('unsupported_operation');
  return true;
}
function applyEntity(ctx, kind, row, ch) {
  const { g } = ctx;
  assign(row, ch, TABLES[kind].fields);
  if (kind === 'cards') {
    if (ch.image_base64) row.image_url = row.original_image_url = storeMedia(ctx.base, `cards/${row.id}`, Buffer.from(ch.image_base64, 'base64'));
    if (ch.thumb_base64) row.thumb_url = storeMedia(ctx.base, `cards/${row.id}-thumb`, Buffer.from(ch.thumb_base64, 'base64'));
    if (Array.isArray(ch.set_ids)) setMembership(g, g.setCards, 'card_id', row.id, ch.set_ids);
  }
  if (kind === 'categories' && Array.isArray(ch.set_ids)) setMembership(g, g.setCategories, 'category_id', row.id, ch.set_ids);
  touch(row);
}

function pushLink(ctx, kind, ch) {
  const { g } = ctx, isCard = kind === 'set_cards', ownKey = isCard ? 'card_id' : 'category_id';
  const type = isCard ? 'set_card' : 'set_category', linkMap = isCard ? g.setCards : g.setCategories;
  const ownId = Number(ch[ownKey]), setId = Number(ch.set_id), l = linkMap.get(`${setId}:${ownId}`);
  const conflict = (code) => ctx.conflicts.push({ type, set_id: setId, [ownKey]: ownId, conflict: code,
    server_version: l ? l.sync_version : null, client_version: ch.sync_version ?? null });
  const fields = isCard ? ch : { order: ch.order, boost: ch.boost };
  if (ch.operation === 'create') {
    if (!live(g.sets.get(setId)) || !live((isCard ? g.cards : g.categories).get(ownId))) return conflict('not_found');
    upsertLink(g, linkMap, setId, ownKey, ownId, fields);
    return true;
  }
  if (!live(l)) return conflict('not_found');
  if (ch.sync_version != null && ch.sync_version < l.sync_version) return conflict('version_mismatch');
  if (ch.operation === 'update') { assign(l, fields, LINK_FIELDS); touch(l); } else if (ch.operation === 'delete') {
    l.deleted_at = iso(Date.now());
    touch(l);
  } else return conflict('unsupported_operation');
  return true;
}

function pushConfig(ctx, ch) {
  const { g } = ctx;
  g.config ||= { fields: {}, created_at: iso(Date.now()), sync_version: 0 };
  if (ch.sync_version != null && ch.sync_version < g.config.sync_version) {
    return ctx.conflicts.push({ type: 'config', conflict: 'version_mismatch', server_version: g.config.sync_version,
      client_version: ch.sync_version });
  }
  for (const k of CONFIG_KEYS) if (has(ch, k)) g.config.fields[k] = ch[k];
  touch(g.config);
  return true;
}

// A message may be sent as the caller's own profile or as the group's companion.
function actingProfile(g, user, wanted) {
  const own = g.members.get(user.id);
  const id = Number(wanted);
  return id === own || id === g.companion_profile_id ? id : own;
}
function pushHistory(ctx, ch) {
  const { g, user } = ctx;
  const conflict = (code) => ctx.conflicts.push({ type: 'history', id: ch.id ?? null, conflict: code });
  if (ch.operation === 'create') {
    const conv = ch.conversation_id != null ? g.conversations.get(Number(ch.conversation_id)) : null;
    if (ch.conversation_id != null && !(conv && canSee(g, user, conv))) return conflict('not_found');
    const key = ch.client_message_id ? `history:msg:${ch.client_message_id}` : `history:${ctx.clientId}:${ch.local_id}`;
    let h = (ch.client_message_id || ch.local_id != null) ? g.history.get(g.createdKeys.get(key)) : null;
    if (!h) {
      const now = nowSec();
      const pid = actingProfile(g, user, ch.sender_profile_id);
      h = { id: nextId('history'), group_id: g.id, type: null, created_at: ch.created_at ?? now, conversation_id: conv ? conv.id : null,
        sender_profile_id: conv ? pid : (ch.sender_profile_id ?? null), created_by_account_id: user.id,
        client_message_id: ch.client_message_id ?? null, delivered_at: null, deleted_at: null, ...HISTORY_DEFAULTS };
      h.sender = ch.sender || (conv && pid === g.companion_profile_id ? 'companion' : 'user');
      g.history.set(h.id, h);
      g.createdKeys.set(key, h.id);
      applyHistory(h, ch);
      if (conv) { conv.last_message_at = iso(Date.now()); touch(conv); ctx.messages.add(conv.id); }
    }
    if (ch.local_id != null) (ctx.created.history ||= {})[String(ch.local_id)] = h.id;
    return true;
  }
  const h = ch.id != null ? g.history.get(Number(ch.id)) : null;
  if (!live(h)) return conflict('not_found');
  if (ch.operation === 'update') applyHistory(h, ch);
  else if (ch.operation === 'delete') { h.deleted_at = iso(Date.now()); touch(h); } else return conflict('unsupported_operation');
  if (h.conversation_id != null) ctx.messages.add(h.conversation_id);
  return true;
}
const HISTORY_DEFAULTS = { set_id: null, is_llm_generated: false, is_manually_edited: false, in_reply_to_id: null,
  input_mode: null, channel: null };
function applyHistory(h, ch) {
  assign(h, ch, ['set_id', 'text', 'card_ids', 'is_llm_generated', 'is_manually_edited', 'in_reply_to_id', 'input_mode', 'channel',
    'cards_snapshot', 'quick_replies']);
  h.text ??= '';
  h.card_ids ??= [];
  h.cards_snapshot ??= [];
  h.quick_replies ??= [];
  touch(h);
  h.updated_at_sec = ch.updated_at ?? Math.floor(h._seq / 1000);
}

function pushUsageEvent(ctx, ch) {
  const key = `usage:${ctx.clientId}:${ch.local_id}`;
  let id = ch.local_id != null ? ctx.g.createdKeys.get(key) : null;
  if (id == null) {
    id = recordUsage({ user: ctx.user, group: ctx.g, scope: ch.wallet_scope || 'local', feature: ch.feature_key,
      title: ch.feature_title, amount: ch.amount ?? 1, tokens: ch.tokens_used ?? 0, after: ch.token_balance_after ?? null,
      source: ch.source || 'local', detail: ch.detail || {}, at: ch.created_at ? Number(ch.created_at) : Date.now() }).id;
    if (ch.local_id != null) ctx.g.createdKeys.set(key, id);
  }
  if (ch.local_id != null) (ctx.created.billing_usage_events ||= {})[String(ch.local_id)] = id;
  return true;
}

// Applies a SyncPushRequest; returns the response body and the conversations that got messages.
function push(g, user, body, base) {
  const ctx = { g, user, base, clientId: body.client_id || '', conflicts: [], created: {}, messages: new Set() };
  const changes = body.changes || {}, applied = {};
  const run = (key, fn) => {
    for (const ch of changes[key] || []) if (fn(ch) === true) applied[key] = (applied[key] || 0) + 1;
  };
  // Sets and categories go first, so cards and links pushed with them can refer to them.
  run('sets', (ch) => pushEntity(ctx, 'sets', ch));
  run('categories', (ch) => pushEntity(ctx, 'categories', ch));
  run('cards', (ch) => pushEntity(ctx, 'cards', ch));
  run('set_categories', (ch) => pushLink(ctx, 'set_categories', ch));
  run('set_cards', (ch) => pushLink(ctx, 'set_cards', ch));
  run('history', (ch) => pushHistory(ctx, ch));
  run('config', (ch) => pushConfig(ctx, ch));
  run('billing_usage_events', (ch) => pushUsageEvent(ctx, ch));
  return { response: { success: true, conflicts: ctx.conflicts, applied_changes: applied, created_ids: ctx.created, error: null },
    applied: Object.keys(applied).length > 0, conversations: [...ctx.messages] };
}

// ---- full upload (migration of a local group) ---------------------------------------------------

function fullUpload(g, user, body, base) {
  const key = String(body.upload_id || '');
  if (key && g.uploads.has(key)) return g.uploads.get(key);
  const p = body.payload || {}, map = { categories: {}, sets: {}, cards: {}, history: {} };
  const report = { categories_created: 0, categories_updated: 0, sets_created: 0, sets_updated: 0, cards_created: 0,
    cards_updated: 0, set_categories_linked: 0, set_cards_linked: 0, set_cards_updated: 0, history_created: 0,
    config_updated: 0, media_failed_cards: 0 };
  const resolve = (kind, backendId, localId) => {
    if (backendId != null && g[kind].has(Number(backendId))) return Number(backendId);
    return localId != null ? map[kind][String(localId)] ?? null : null;
  };
  const upsert = (kind, item, fields) => {
    let row = item.backend_id != null ? g[kind].get(Number(item.backend_id)) : null;
    report[`${kind}_${row ? 'updated' : 'created'}`]++;
    if (!row) { row = TABLES[kind].make(g); g[kind].set(row.id, row); }
    assign(row, item, fields);
    map[kind][String(item.local_id)] = row.id;
    return row;
  };
  const catRows = (p.categories || []).map((c) => [c, upsert('categories', c, [...CATEGORY_FIELDS, ...STYLE_FIELDS])]);
  for (const [c, row] of catRows) {
    const parent = resolve('categories', c.parent_backend_id, c.parent_local_id);
    if (parent != null) row.parent_id = parent;
    touch(row);
  }
  for (const s of p.sets || []) {
    const row = upsert('sets', s, SET_FIELDS);
    touch(row);
    const cats = [...(s.category_backend_ids || []).map((id) => resolve('categories', id, null)),
      ...(s.category_local_ids || []).map((id) => resolve('categories', null, id))];
    for (const cid of cats) if (cid != null) { upsertLink(g, g.setCategories, row.id, 'category_id', cid, {}); report.set_categories_linked++; }
  }
  for (const c of p.cards || []) {
    const row = upsert('cards', c, [...CARD_FIELDS, ...STYLE_FIELDS]);
    const cat = resolve('categories', c.category_backend_id, c.category_local_id);
    if (cat != null) row.category_id = cat;
    touch(row);
  }
  for (const l of p.set_categories || []) {
    const sid = resolve('sets', l.set_backend_id, l.set_local_id), cid = resolve('categories', l.category_backend_id, l.category_local_id);
    if (sid == null || cid == null) continue;
    upsertLink(g, g.setCategories, sid, 'category_id', cid, { order: l.sort_order, boost: l.boost });
    report.set_categories_linked++;
  }
  for (const l of p.set_cards || []) {
    const sid = resolve('sets', l.set_backend_id, l.set_local_id), cid = resolve('cards', l.card_backend_id, l.card_local_id);
    if (sid == null || cid == null) continue;
    report[g.setCards.has(`${sid}:${cid}`) ? 'set_cards_updated' : 'set_cards_linked']++;
    upsertLink(g, g.setCards, sid, 'card_id', cid, l);
  }
  for (const h of p.history || []) {
    if (h.backend_id != null && g.history.has(Number(h.backend_id))) { map.history[String(h.local_id)] = Number(h.backend_id); continue; }
    const cards = [...(h.card_backend_ids || []), ...(h.card_local_ids || []).map((id) => map.cards[String(id)])].filter((x) => x != null);
    const row = { id: nextId('history'), group_id: g.id, type: h.type || null, created_at: h.created_at ?? nowSec(),
      conversation_id: null, sender_profile_id: null, created_by_account_id: user.id, client_message_id: null,
      delivered_at: null, deleted_at: null, sender: 'user', ...HISTORY_DEFAULTS };
    g.history.set(row.id, row);
    applyHistory(row, { ...h, card_ids: cards, set_id: resolve('sets', h.set_backend_id, h.set_local_id), channel: 'communicator' });
    map.history[String(h.local_id)] = row.id;
    report.history_created++;
  }
  if (p.config) {
    const cfg = { ...p.config };
    if (cfg.active_set_id == null && cfg.active_set_local_id != null) cfg.active_set_id = map.sets[String(cfg.active_set_local_id)] ?? null;
    const present = Object.fromEntries(CONFIG_KEYS.filter((k) => cfg[k] != null).map((k) => [k, cfg[k]]));
    pushConfig({ g, conflicts: [] }, present);
    report.config_updated = 1;
  }
  const result = { success: true, report, mappings: map, error: null };
  if (key) g.uploads.set(key, result);
  return result;
}

// ---- messenger ---------------------------------------------------------------------------------

function addConversation(g, kind, identityKey, createdBy, profileIds) {
  const c = touch({ id: nextId('conversation'), group_id: g.id, kind, identity_key: identityKey, created_by_id: createdBy,
    last_message_at: null, created_at: iso(Date.now()), deleted_at: null });
  g.conversations.set(c.id, c);
  for (const pid of profileIds) addParticipant(g, c, pid);
  return c;
}
function addParticipant(g, c, profileId) {
  const found = [...g.participants.values()].find((p) => p.conversation_id === c.id && p.profile_id === profileId);
  if (found) { if (found.left_at) { found.left_at = null; touch(found); } return found; }
  const p = touch({ id: nextId('participant'), conversation_id: c.id, profile_id: profileId, last_read_history_id: null,
    left_at: null, created_at: iso(Date.now()) });
  g.participants.set(p.id, p);
  return p;
}
const participantsOf = (g, c) => [...g.participants.values()].filter((p) => p.conversation_id === c.id && !p.left_at);
const participantFor = (g, c, profileId) => participantsOf(g, c).find((p) => p.profile_id === profileId);
function canSee(g, user, c) {
  if (!live(c)) return false;
  if (c.kind === 'group' && !g.settings.group_conversation_enabled) return false;
  return !!participantFor(g, c, g.members.get(user.id));
}
const visibleConversations = (g, user) => [...g.conversations.values()].filter((c) => canSee(g, user, c));
function touchProfile(g, p) {
  touch(p);
  for (const part of g.participants.values()) if (part.profile_id === p.id) touch(part);
}
// The group conversation holds every profile that is a group-conversation member.
function syncGroupConversation(g, user) {
  let c = [...g.conversations.values()].find((x) => x.kind === 'group');
  if (!c && !g.settings.group_conversation_enabled) return;
  c ||= addConversation(g, 'group', `group:${g.id}`, user.id, []);
  for (const p of profiles.values()) {
    if (p.group_id !== g.id) continue;
    const part = [...g.participants.values()].find((x) => x.conversation_id === c.id && x.profile_id === p.id);
    if (p.group_conversation_member) addParticipant(g, c, p.id);
    else if (part && !part.left_at) { part.left_at = iso(Date.now()); touch(part); }
  }
}
function ensureCompanion(g, user) {
  let c = [...g.conversations.values()].find((x) => x.identity_key === `companion:${g.id}`);
  c ||= addConversation(g, 'direct', `companion:${g.id}`, user.id, [g.student_profile_id, g.companion_profile_id]);
  addParticipant(g, c, g.members.get(user.id));
  return { success: true, profile_id: g.companion_profile_id, conversation_id: c.id, student_profile_id: g.student_profile_id };
}
function messageOut(g, h) {
  return { id: h.id, conversation_id: h.conversation_id, sender: h.sender, sender_profile_id: h.sender_profile_id, text: h.text,
    cards: snapshotOf(g, h), quick_replies: h.quick_replies, created_at: iso(h.created_at * 1000), delivered_at: h.delivered_at,
    client_message_id: h.client_message_id, in_reply_to_id: h.in_reply_to_id, input_mode: h.input_mode };
}
const messagesOf = (g, c) => [...g.history.values()].filter((h) => live(h) && h.conversation_id === c.id).sort((a, b) => a.id - b.id);
function conversationsOut(g, user) {
  const own = g.members.get(user.id), owner = g.owner_id === user.id;
  const conversations = visibleConversations(g, user).map((c) => {
    const parts = participantsOf(g, c).map((p) => profiles.get(p.profile_id));
    const others = parts.filter((p) => p.id !== own);
    const msgs = messagesOf(g, c), last = msgs[msgs.length - 1], me = participantFor(g, c, own);
    const title = c.kind === 'self' ? 'Заметки' : c.kind === 'group' ? g.name : others.map(profileName).join(', ');
    return { id: c.id, group_id: g.id, kind: c.kind, title, can_post: true,
      avatar_url: c.kind === 'direct' && others[0] ? profilePhoto(others[0]) : null,
      participants: parts.map((p) => ({ id: p.id, name: profileName(p), photo_url: profilePhoto(p), participant_kind: p.kind })),
      unread_count: msgs.filter((h) => h.sender_profile_id !== own && h.id > (me.last_read_history_id || 0)).length,
      last_message_at: c.last_message_at,
      last_message: last ? { id: last.id, text: last.text, sender: last.sender, sender_profile_id: last.sender_profile_id,
        created_at: iso(last.created_at * 1000) } : null,
      can_moderate_profile_ids: owner ? parts.map((p) => p.id) : [] };
  });
  return { conversations, can_manage: owner, can_moderate: owner, settings: g.settings };
}
function receipts(g, user, c, body) {
  const pid = actingProfile(g, user, body.profile_id);
  const me = participantFor(g, c, pid);
  if (!me) return null;
  const read = (body.status || 'read') === 'read', now = iso(Date.now()), out = [];
  for (const id of body.message_ids || []) {
    const h = g.history.get(Number(id));
    if (!live(h) || h.conversation_id !== c.id || h.sender_profile_id === pid) continue;
    let r = [...g.receipts.values()].find((x) => x.history_id === h.id && x.participant_id === me.id);
    if (!r) { r = { id: nextId('receipt'), group_id: g.id, conversation_id: c.id, history_id: h.id, participant_id: me.id,
      participant_profile_id: pid, delivered_at: null, read_at: null }; g.receipts.set(r.id, r); }
    r.delivered_at ||= now;
    if (read) r.read_at ||= now;
    touch(r);
    if (!h.delivered_at) { h.delivered_at = now; touch(h); }
    if (read && h.id > (me.last_read_history_id || 0)) { me.last_read_history_id = h.id; touch(me); }
    out.push(receiptOut(r));
  }
  return { receipts: out, last_read_history_id: me.last_read_history_id };
}
function voiceOut(g, p) {
  return { id: p.id, profile_id: p.id, user_id: p.user_id, is_student: p.id === g.student_profile_id, name: p.name,
    photo_url: profilePhoto(p), configured: !!p.voice_provider, display_name: p.display_name,
    group_conversation_member: p.group_conversation_member, group_conversation_member_locked: p.id === g.student_profile_id,
    voice_provider: p.voice_provider, voice_id: p.voice_id, browser_voice: p.browser_voice, updated_at: p.updated_at };
}
const groupProfiles = (g) => [...profiles.values()].filter((p) => p.group_id === g.id);

// ---- billing -----------------------------------------------------------------------------------

function wallet(scope, id) {
  const key = `${scope}:${id}`;
  if (!wallets.has(key)) wallets.set(key, { scope, id, balance: TRIAL_TOKENS });
  return wallets.get(key);
}
// Token spending goes to the group's wallet when the request names a group, else to the user's.
const walletFor = (user, g) => (g ? wallet('group', g.id) : wallet('user', user.id));
function recordUsage({ user, group, scope, feature, title, amount = 1, tokens, after, source, detail = {}, at = Date.now() }) {
  const e = { id: nextId('usage'), user_id: user.id, user: user.username, group_id: group ? group.id : null,
    group: group ? group.name : null, wallet_scope: scope, feature_key: feature,
    feature_title: title ?? (USAGE_LIMITS[feature] || {}).title ?? feature, amount, tokens_used: tokens,
    token_balance_after: after, source, detail, created_at: iso(at) };
  usageEvents.push(e);
  return e;
}
// Debits one use of a feature; returns null (nothing spent) when the balance is below the cost.
function spend(user, g, feature, detail) {
  const w = walletFor(user, g), cost = USAGE_LIMITS[feature].token_cost;
  if (w.balance < cost) return null;
  w.balance -= cost;
  return recordUsage({ user, group: g, scope: w.scope, feature, tokens: cost, after: w.balance, source: 'server', detail });
}
function billingStatus(user, g) {
  const w = walletFor(user, g), planGroup = g || groups.get(user.group_id);
  const active = !!(planGroup && planGroup.subscribe_until && planGroup.subscribe_until > nowSec());
  const usage = Object.fromEntries(Object.entries(USAGE_LIMITS).map(([k, v]) => [k, { free_limit: 0, free_used: 0,
    remaining: Math.floor(w.balance / v.token_cost), warning_threshold: v.warning_threshold, token_cost: v.token_cost,
    admin_notice_max_displays: v.admin_notice_max_displays, title: v.title, isLow: w.balance <= v.warning_threshold,
    isExhausted: w.balance < v.token_cost }]));
  const events = usageEvents.filter((e) => (g ? e.group_id === g.id && e.wallet_scope === 'group' : e.user_id === user.id))
    .slice(-50).reverse();
  return { user_id: user.id, group_id: g ? g.id : null, scope: g ? 'group' : 'user', current_plan_key: active ? planGroup.plan_key : null,
    current_plan: active ? PLANS[planGroup.plan_key] || null : null, service_active: active,
    service_access_until: planGroup && planGroup.subscribe_until ? iso(planGroup.subscribe_until * 1000) : null,
    token_balance: w.balance, usage_limits: usage, payments: [], events };
}
const billingConfig = () => ({ default_currency: 'RUB', plans: PLANS,
  token_wallet: { trial_tokens: TRIAL_TOKENS, warning_threshold: WARNING_THRESHOLD }, usage_limits: USAGE_LIMITS });

// ---- uploaded media -----------------------------------------------------------------------------

function mediaType(buf) {
  if (buf[0] === 0x89 && buf[1] === 0x50) return ['png', 'image/png'];
  if (buf[0] === 0xff && buf[1] === 0xd8) return ['jpg', 'image/jpeg'];
  if (buf.slice(8, 12).toString() === 'WEBP') return ['webp', 'image/webp'];
  if (buf.slice(8, 12).toString() === 'WAVE') return ['wav', 'audio/wav'];
  if (buf.slice(4, 8).toString() === 'ftyp') return ['m4a', 'audio/mp4'];
  return ['bin', 'application/octet-stream'];
}
// Stores bytes under /uploads/NAME.EXT and returns the absolute URL they are served back from.
function storeMedia(base, name, data, type) {
  const [ext, mime] = mediaType(data);
  const path = `/uploads/${name}-${tick()}.${ext}`;
  media.set(path, { type: type || mime, data });
  return base + path;
}

module.exports = {
  users, sessions, groups, profiles, crashReports, media, usageEvents, SETTINGS_ENUMS, SETTINGS_FLAGS,
  CATEGORY_FIELDS, SET_FIELDS, iso, nowSec, touch, live, nextId, findUser, createUser, checkPassword, startSession, userOut,
  memberGroup, groupOut, userGroups, createServerGroup, deviceRoster, snapshot, cursorOf, push, fullUpload, newCard,
  newCategory, newSet, assign, applyEntity, upsertLink, cardOut, canSee, conversationsOut, messagesOf, messageOut, receipts,
  ensureCompanion, actingProfile, syncGroupConversation, voiceOut, groupProfiles, touchProfile, applyHistory, wallet, spend,
  billingStatus, billingConfig, storeMedia,
};
