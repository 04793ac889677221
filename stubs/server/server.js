/*
 * Stand-in for the VTR app's server, which can't be had here. One port (8180, or PORT) serves the
 * HTTP API that the app calls and socket.io 2.x on the path /chat. Its state lives in memory,
 * loaded at start from data.json (or the file named by DATA): users and advertisers, VTRs with
 * their messages, and confirmations. Times in the data file are hours from the start.
 */
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const querystring = require('querystring');

const data = JSON.parse(fs.readFileSync(process.env.DATA || path.join(__dirname, 'data.json'), 'utf8'));
const start = Date.now();
const tokens = {};        // token -> user id
const presence = {};      // user id -> { device, sockets }
const lastSeen = {};      // user id -> time string
let nextId = 1000;

function pad(n) { return (n < 10 ? '0' : '') + n; }
function format(ms) {
  const d = new Date(ms);
  return d.getFullYear() + '-' + pad(d.getMonth() + 1) + '-' + pad(d.getDate()) + ' ' +
    pad(d.getHours()) + ':' + pad(d.getMinutes()) + ':' + pad(d.getSeconds());
}
function at(hours) { return hours === '' ? '' : format(start + hours * 3600000); }
function now() { return format(Date.now()); }
function parse(s) { return new Date(s.replace(' ', 'T')).getTime(); }

const users = data.users;
const vtrs = data.vtrs.map(v => Object.assign({ ottvolt: '0', vendegszerint_ottvolt: '0', bunti: '0', nemirok: '0',
  date_lemondva: 'null', unread: '0' }, v, { date: at(v.date), date_added: at(v.added), updated: at(v.updated) }));
const messages = data.messages.map(m => ({ msgid: String(nextId++), vtrid: m.vtrid, from: m.from, message: m.message,
  type: 'message', datum: at(m.hours) }));
const confirmations = data.confirmations.map(c => Object.assign({}, c, { date: at(c.date) }));
const recommendations = {}; // "hird_id:user_id" -> { value: "1" | "-1", indoklas }

function user(id) { return users.find(u => u.id === Number(id)); }
function isAdv(u) { return u.rang >= 148 && u.rang <= 159; }
function caller(token) { return user(tokens[token]); }
function userJson(u) {
  return { id: String(u.id), becenev: u.becenev, avatar: u.avatar, ajanlasok: String(u.ajanlasok),
    rang: String(u.rang), ranghtml: u.ranghtml };
}
function maxdate() { return format(Date.now() + data.maxDays * 86400000).substring(0, 10); }

const STATUS_TEXT = ['Új egyeztetés', 'Hirdető javasolt időpontot', 'Vendég javasolt időpontot', 'Elfogadva',
  'Megszakítva', 'Megszakítva', 'Lejárt', 'Vendég lemondta', 'Hirdető lemondta'];

function chatid(v) { return Number('' + v.hird_id + v.user_id); }
function recommendation(v) { const r = recommendations[v.hird_id + ':' + v.user_id]; return r ? r.value : ''; }

// One VTR as the caller's list shows it: the partner's name, presence and contacts.
function vtrJson(v, me) {
  const partner = user(isAdv(me) ? v.user_id : v.hird_id);
  const hird = user(v.hird_id);
  const p = presence[partner.id];
  return {
    id: String(v.id), vtrid: String(v.id), chatid: String(chatid(v)), user_id: String(v.user_id), uid: String(v.user_id),
    hird_id: String(v.hird_id), date: v.date, length: v.length, date_added: v.date_added, date_lemondva: v.date_lemondva,
    updated: v.updated, status: v.o_status === 3 || v.o_status >= 6 || !v.date ? STATUS_TEXT[v.o_status] : v.date,
    o_status: String(v.o_status), ottvolt: v.ottvolt, vendegszerint_ottvolt: v.vendegszerint_ottvolt, bunti: v.bunti,
    besz_id: String(v.id), nemirok: v.nemirok, ajanlasok: recommendation(v), hirdetoname: hird.becenev,
    becenev: partner.becenev, link: hird.link || '', telformatted: hird.telformatted || '', img: partner.avatar,
    eletkor: hird.eletkor || '', address: hird.address || '', skype: String(hird.skype || 0), viber: String(hird.viber || 0),
    whatsapp: String(hird.whatsapp || 0), unread: v.unread, online: p ? '1' : '0',
    utoljara_activef_vtr: lastSeen[partner.id] || 'null', utolso_eszkoz: p && p.device === 'desktop' ? '0' : '1'
  };
}

function mine(me) { return vtrs.filter(v => (isAdv(me) ? v.hird_id : v.user_id) === me.id); }
function sorted(list, sort) {
  const key = sort === 'date' ? 'date' : 'updated';
  return list.slice().sort((a, b) => (b[key] || '').localeCompare(a[key] || ''));
}
const NEGOTIATING = [0, 1, 2];

function vtrlist(me, q) {
  const offset = Number(q.offset || 0);
  const all = sorted(mine(me), q.sort);
  // the header's list is a guest's; an advertiser's negotiations come in list1
  if (q.active === '1') {
    return { list: isAdv(me) ? [] : all.filter(v => NEGOTIATING.includes(v.o_status)).map(v => vtrJson(v, me)) };
  }
  if (!isAdv(me)) {
    return { user: userJson(me), list: all.slice(offset, offset + data.pageSize).map(v => vtrJson(v, me)) };
  }
  // advertisers: list1 holds the VTRs still in negotiation, list2 pages through the others
  const list1 = all.filter(v => NEGOTIATING.includes(v.o_status));
  const rest = all.filter(v => !NEGOTIATING.includes(v.o_status));
  return { user: userJson(me), list1: list1.map(v => vtrJson(v, me)),
    list2: rest.slice(offset, offset + data.pageSize).map(v => vtrJson(v, me)) };
}

function confirmationList(me) {
  const adv = isAdv(me);
  return {
    h: adv ? '1' : '0',
    list: confirmations.filter(c => (adv ? c.hird_id : c.uid) === me.id).map(c => ({
      mid: String(c.mid), uid: String(c.uid), date: c.date, becenev: user(adv ? c.uid : c.hird_id).becenev,
      status: c.status, elmult: parse(c.date) < Date.now() ? '1' : '0'
    }))
  };
}

function search(me, q) {
  const text = (q.query || '').toLowerCase();
  const digits = text.replace(/[^0-9]/g, '');
  const list = users.filter(u => isAdv(u))
    .filter(u => !text || u.becenev.toLowerCase().includes(text) || (digits.length >= 2 && u.tel.includes(digits)))
    .filter(u => q.ma_elerheto !== '1' || u.ma_elerheto === 1)
    .filter(u => q.most_online !== '1' || u.online === 1 || presence[u.id])
    .filter(u => !Number(q.neme) || u.neme === Number(q.neme))
    .map(u => ({
      hird_id: String(u.id), search_name: u.becenev, search_tel: u.tel, telformatted: u.telformatted,
      online: u.online === 1 || presence[u.id] ? '1' : '0', link: u.link, address: u.address, skype: String(u.skype),
      skype_name: u.skype_name, viber: String(u.viber), whatsapp: String(u.whatsapp), eletkor: u.eletkor, img: u.avatar,
      maxdate: maxdate(), idopont_megerosites: String(u.idopont_megerosites), vtr_ajanlastol: u.vtr_ajanlastol
    }));
  return { list: list, user: userJson(me) };
}

function phone(me, q) {
  const number = (q.telefon || '').replace(/[^0-9]/g, '');
  const giveview = isAdv(me) ? '1' : '';
  if (number.length < 6) return { error: 'Hibás telefonszám', msg: 'A szám nem ellenőrizhető', found: 0, giveview: giveview };
  const found = users.find(u => !isAdv(u) && u.tel === number);
  if (!found) return { error: '', msg: 'Nem regisztrált telefonszám', found: 0, giveview: giveview };
  return { error: '', msg: found.becenev + ' (' + found.ajanlasok + ' ajánlás)', found: 1, giveview: giveview };
}

function recommend(me, q, t) {
  const u = user(q.u);
  if (!me || !isAdv(me) || !u) return { error: 'Hibás kérés' };
  const key = me.id + ':' + u.id;
  const before = recommendations[key] ? recommendations[key].value : '';
  const value = t === 'p' ? '1' : '-1';
  if (before === '1') u.ajanlasok--;
  if (value === '1') u.ajanlasok++;
  recommendations[key] = { value: value, indoklas: q.indoklas || '' };
  return { result: 'OK' };
}

function handle(pathname, q) {
  const me = caller(q.token);
  switch (pathname) {
    case '/login': {
      const u = users.find(x => x.username === q.username && x.password === q.password);
      if (!u) return { error: 'Hibás felhasználónév vagy jelszó' };
      const token = crypto.randomBytes(16).toString('hex');
      tokens[token] = u.id;
      return { token: token };
    }
    case '/check': {
      const reply = { version: String(data.version), error: '', msg: '', h: '0' };
      if (data.beta) reply.beta = '1';
      if (!me) return Object.assign(reply, { error: 'Lejárt munkamenet' });
      return Object.assign(reply, { h: isAdv(me) ? '1' : '0', enabled: String(me.enabled === undefined ? 1 : me.enabled),
        user: userJson(me) });
    }
    case '/post':
      if (q.checknewversion) return data.beta ? { version: String(data.version), beta: '1' } : { version: String(data.version) };
      return { error: 'Ismeretlen kérés' };
    case '/phone':
      return me ? phone(me, q) : { error: 'Lejárt munkamenet', msg: '', found: 0, giveview: '' };
    case '/ajax/ajanlasok.php':
      return recommend(caller(q.usertoken), q, q.t);
    case '/get':
      if (!me) return { error: 'Lejárt munkamenet' };
      switch (q.mode) {
        case 'get': return confirmationList(me);
        case 'vtrlist': return vtrlist(me, q);
        case 'search2': return search(me, q);
        case 'user_set': {
          const hird = user(q.lid);
          if (!hird || !isAdv(hird)) return { error: 'Ismeretlen hirdető', result: '' };
          confirmations.push({ mid: nextId++, uid: me.id, hird_id: hird.id, date: (q.date || '') + ':00', status: 'varakozik' });
          return { error: '', result: 'OK' };
        }
        case 'confirm': {
          const c = confirmations.find(x => x.mid === Number(q.mid) && x.hird_id === me.id);
          if (!c) return { error: 'Ismeretlen megerősítés', result: '' };
          c.status = q.status;
          return { error: '', result: 'OK' };
        }
      }
  }
  return null;
}

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => { body += chunk; });
  req.on('end', () => {
    const [pathname, search] = req.url.split('?');
    const q = Object.assign({}, querystring.parse(search || ''), querystring.parse(body));
    const reply = handle(pathname, q);
    res.writeHead(reply ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(reply || { error: 'Nincs ilyen cím' }));
  });
});

require('./chat')(server, { user, isAdv, tokens, presence, lastSeen, vtrs, messages, now, format, maxdate, vtrJson,
  chatid, nextId: () => String(nextId++) });

server.listen(Number(process.env.PORT || 8180), '127.0.0.1', () => {
  console.log('listening on ' + server.address().port);
});
