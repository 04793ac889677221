/*
 * The stand-in server's socket.io part (path /chat): presence for every signed-in socket, the VTR
 * list's card actions, and the chat and negotiation of one VTR between a user and an advertiser.
 * Each chat socket names its own chatid (getmessages); events for a chat carry that socket's own.
 */
module.exports = function (server, s) {
  const io = require('socket.io')(server, { path: '/chat' });
  const TITLES = { '30': '30 perc', '60': '1 óra', '90': '1,5 óra', '120': '2 óra', '180': '3 óra' };

  function socketsOf(id) { return s.presence[id] ? s.presence[id].sockets : []; }
  function toUser(id, event, payload) { socketsOf(id).forEach(x => x.emit(event, payload)); }
  function room(name) { return Object.values(io.sockets.sockets).filter(x => x.chat && x.chat.room === name); }
  // emits to the sockets of a chat, each with its own chatid; "others" leaves the sender out
  function toChat(socket, event, payload, others) {
    room(socket.chat.room).filter(x => !others || x !== socket)
      .forEach(x => x.emit(event, Object.assign({ chatid: x.chat.chatid }, payload)));
  }
  // the pair's newest VTR: the last one added
  function latest(hirdid, userid) {
    return s.vtrs.filter(v => v.hird_id === hirdid && v.user_id === userid)
      .sort((a, b) => b.date_added.localeCompare(a.date_added) || b.id - a.id)[0];
  }
  function newVtr(hirdid, userid) {
    const v = { id: Number(s.nextId()), user_id: userid, hird_id: hirdid, o_status: 0, date: '', length: '', cim: '',
      date_added: s.now(), updated: s.now(), ottvolt: '0', vendegszerint_ottvolt: '0', bunti: '0', nemirok: '0',
      date_lemondva: 'null', unread: '0' };
    s.vtrs.push(v);
    return v;
  }
  function vtrState(v) {
    return { status: String(v.o_status), date: v.date, cim: v.cim, ottvolt: v.ottvolt,
      vendegszerint_ottvolt: v.vendegszerint_ottvolt, length: v.length };
  }

  io.on('connection', socket => {
    const me = s.user(s.tokens[socket.handshake.query.token]);
    if (!me) { socket.disconnect(true); return; }
    let device = 'mobile';

    function vtr() { return socket.chat && s.vtrs.find(v => v.id === socket.chat.vtrid); }
    function partnerOf(v) { return s.user(s.isAdv(me) ? v.user_id : v.hird_id); }

    socket.on('join', obj => {
      obj = obj || {};
      device = obj.device || 'mobile';
      const p = s.presence[me.id] || (s.presence[me.id] = { device: device, sockets: [] });
      p.device = device;
      if (!p.sockets.includes(socket)) p.sockets.push(socket);
      socket.broadcast.emit('online', { username: me.becenev, device: device });
      if (obj.hirdid === undefined) return;

      // a chat: the VTR asked for, or the pair's VTR still in negotiation, or a new one
      const hirdid = Number(obj.hirdid), userid = s.isAdv(me) ? Number(obj.userid) : me.id;
      const hird = s.user(hirdid);
      if (!hird || !s.isAdv(hird) || (s.isAdv(me) && me.id !== hirdid)) {
        socket.emit('login', { vtrid: '0', username: me.becenev, h: s.isAdv(me) ? '1' : '0', error: 'Ismeretlen egyeztetés' });
        return;
      }
      let v = s.vtrs.find(x => x.id === Number(obj.vtrid) && x.hird_id === hirdid && x.user_id === userid);
      const last = latest(hirdid, userid);
      if (!v && last && [0, 1, 2].includes(last.o_status)) v = last;
      // a new negotiation needs the advertiser's count of recommendations
      let error = '';
      if (!v && !s.isAdv(me) && hird.vtr_ajanlastol < 0) error = 'A hirdető nem fogad VTR egyeztetést.';
      else if (!v && !s.isAdv(me) && me.ajanlasok < hird.vtr_ajanlastol) error = 'Nincs elég ajánlásod ehhez a hirdetőhöz.';
      if (!v && !error) v = newVtr(hirdid, userid);
      const partner = s.user(s.isAdv(me) ? userid : hirdid);
      socket.chat = { room: 'conv:' + hirdid + ':' + userid, vtrid: v ? v.id : 0, chatid: 0 };
      // lastvtr: the pair's newest VTR when the one opened is an older one, else "0"
      const newest = latest(hirdid, userid);
      const reply = { vtrid: String(v ? v.id : 0), username: me.becenev, h: s.isAdv(me) ? '1' : '0', maxdate: s.maxdate(),
        partnername: partner.becenev, partner_becenev: partner.becenev, lastvtr: newest && newest !== v ? String(newest.id) : '0' };
      if (error) reply.error = error;
      socket.emit('login', reply);
      toChat(socket, 'note_joined', { username: me.becenev, numUsers: room(socket.chat.room).length }, true);
      const pp = s.presence[partner.id];
      if (pp) socket.emit('online', { username: partner.becenev, device: pp.device });
      else socket.emit('offline', { username: partner.becenev, device: 'mobile', utoljara_activef_vtr: s.lastSeen[partner.id] || '' });
    });

    socket.on('getmessages', obj => {
      if (!socket.chat) return;
      socket.chat.chatid = Number(obj && obj.chatid) || 0;
      if (obj && Number(obj.vtrid)) socket.chat.vtrid = Number(obj.vtrid);
      const v = vtr();
      socket.emit('getmessages', {
        messages: s.messages.filter(m => v && m.vtrid === v.id)
          .map(m => ({ becenev: s.user(m.from).becenev, type: m.message, datumf: m.datum, msgid: m.msgid })),
        defcim: s.isAdv(me) ? me.address || '' : '',
        vtr: v ? vtrState(v) : {}
      });
    });

    socket.on('message', obj => {
      const v = vtr();
      if (!v || !obj || !obj.msg) return;
      const m = { msgid: String(obj.msgid || s.nextId()), vtrid: v.id, from: me.id, message: String(obj.msg), type: 'message', datum: s.now() };
      s.messages.push(m);
      v.updated = s.now();
      toChat(socket, 'message', { username: me.becenev, message: m.message, msgid: m.msgid });
      const partner = partnerOf(v);
      toUser(partner.id, 'notify', { username: partner.becenev });
    });

    socket.on('seen', obj => {
      if (!socket.chat || !obj || !obj.msgid) return;
      toChat(socket, 'seen', { msgid: String(obj.msgid), seen: 'Látta' }, true);
    });
    socket.on('note_typing', () => { if (socket.chat) toChat(socket, 'note_typing', { username: me.becenev }, true); });
    socket.on('note_stoptyping', () => { if (socket.chat) toChat(socket, 'note_stoptyping', { username: me.becenev }, true); });

    socket.on('setaddress', obj => {
      const v = vtr();
      if (!v || !obj || String(obj.cim || '').length < 5) { socket.emit('alert', { error: 'Túl rövid a cím!' }); return; }
      v.cim = String(obj.cim);
      if (!me.address) me.address = v.cim;
      socket.emit('setaddress.ok', { cim: v.cim });
    });

    // a proposal, its answer, or the end of the negotiation: the VTR changes and both sides hear it
    function change(event, status, message, others) {
      const v = vtr();
      v.o_status = status;
      v.updated = s.now();
      if (event) toChat(socket, event, { username: me.becenev, message: message }, others);
      toChat(socket, 'setstate', { status: String(status), datum: v.date, interval: v.length });
      [v.user_id, v.hird_id].forEach(id => toUser(id, 'refresh', { vtrid: String(v.id) }));
    }

    socket.on('newdate', obj => {
      const v = vtr();
      if (!v || !obj) return;
      const datum = String(obj.datum || '');
      const when = new Date(datum.replace(' ', 'T')).getTime();
      if (!(when > Date.now() + 3600000)) { socket.emit('alert', { error: 'Legalább egy órával későbbi időpontot adj meg!' }); return; }
      if (datum.substring(0, 10) > s.maxdate()) { socket.emit('alert', { error: 'Ilyen távoli időpont nem adható meg.' }); return; }
      v.date = datum.length === 16 ? datum + ':00' : datum;
      v.length = String(obj.interval || '60');
      change('newdate', s.isAdv(me) ? 1 : 2, 'Új időpontot javasol: ' + v.date + ' Időtartam: ' + (TITLES[v.length] || v.length), true);
    });

    socket.on('accept', () => {
      const v = vtr();
      if (!v || ![1, 2].includes(v.o_status)) return;
      change('accept', 3, 'Elfogadta az időpontot: ' + v.date, true);
    });

    socket.on('reject', () => {
      const v = vtr();
      if (!v || ![1, 2].includes(v.o_status)) return;
      v.date = '';
      change('reject', 0, 'Elutasította az időpontot', true);
    });

    socket.on('cancel', () => {
      const v = vtr();
      if (!v) return;
      const adv = s.isAdv(me);
      if (v.o_status === 3) v.date_lemondva = s.now();
      change('cancel', v.o_status === 3 ? (adv ? 8 : 7) : (adv ? 5 : 4), 'Megszakította az egyeztetést', true);
    });

    socket.on('newvtr', () => {
      const v = vtr();
      if (!v) return;
      const n = newVtr(v.hird_id, v.user_id);
      // the whole chat moves to the new VTR, and each side hears its new vtrid
      room(socket.chat.room).forEach(x => { x.chat.vtrid = n.id; x.emit('vtrid', { vtrid: String(n.id) }); });
    });

    // the VTR list's card actions: the VTR changes, the caller hears resp_<action>, both sides refresh
    function cardAction(name, apply) {
      socket.on(name, obj => {
        const v = s.vtrs.find(x => x.id === Number(obj && obj.vtrid) && (x.user_id === me.id || x.hird_id === me.id));
        if (!v) { socket.emit('alert', { error: 'Ismeretlen VTR' }); return; }
        apply(v, s.isAdv(me));
        v.updated = s.now();
        socket.emit('resp_' + name, { vtrid: String(v.id) });
        [v.user_id, v.hird_id].forEach(id => toUser(id, 'refresh', { vtrid: String(v.id) }));
      });
    }
    cardAction('ottvolt', (v, adv) => { if (adv) v.ottvolt = '1'; else v.vendegszerint_ottvolt = '1'; });
    cardAction('nemvoltott', (v, adv) => { if (adv) v.ottvolt = '2'; else v.vendegszerint_ottvolt = '2'; });
    cardAction('lemond', (v, adv) => { v.o_status = adv ? 8 : 7; v.date_lemondva = s.now(); });
    cardAction('bunti', v => { v.bunti = v.o_status === 7 ? '1' : (v.bunti === '4' ? '5' : '3'); });
    cardAction('bunti2', v => { v.bunti = v.o_status === 8 ? '2' : (v.bunti === '3' ? '5' : '4'); });
    cardAction('nemirok', v => { v.nemirok = '1'; });

    socket.on('disconnect', () => {
      if (socket.chat) toChat(socket, 'note_left', { username: me.becenev, numUsers: room(socket.chat.room).length }, true);
      const p = s.presence[me.id];
      if (!p) return;
      p.sockets = p.sockets.filter(x => x !== socket);
      if (p.sockets.length === 0) {
        delete s.presence[me.id];
        s.lastSeen[me.id] = s.now();
        io.emit('offline', { username: me.becenev, device: device, utoljara_activef_vtr: s.lastSeen[me.id] });
      }
    });
  });
  return io;
};
