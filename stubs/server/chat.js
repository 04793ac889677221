/*
 * The stand-in server's socket.io part (path /chat): presence for every signed-in socket, the VTR
 * list's card actions, and the chat and negotiation of one VTR.
 */
module.exports = function (server, s) {
  const io = require('socket.io')(server, { path: '/chat' });

  function socketsOf(id) { return s.presence[id] ? s.presence[id].sockets : []; }
  function toUser(id, event, payload) { socketsOf(id).forEach(x => x.emit(event, payload)); }

  io.on('connection', socket => {
    const me = s.user(s.tokens[socket.handshake.query.token]);
    if (!me) { socket.disconnect(true); return; }
    let device = 'mobile';

    socket.on('join', obj => {
      device = (obj && obj.device) || 'mobile';
      const p = s.presence[me.id] || (s.presence[me.id] = { device: device, sockets: [] });
      p.device = device;
      if (!p.sockets.includes(socket)) p.sockets.push(socket);
      socket.broadcast.emit('online', { username: me.becenev, device: device });
    });

    socket.on('disconnect', () => {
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
