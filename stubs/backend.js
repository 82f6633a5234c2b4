// A stand-in for the QuaneNex backend, which can't be had here. It serves only what FILE holds:
// GET /api/ws-state answers with that JSON object, and every WebSocket client is sent it on
// connecting and again each time FILE changes.
//
//   node stubs/backend.js FILE [--host 127.0.0.1] [--http-port 8080] [--ws-port 8765]
const fs = require('fs');
const http = require('http');
const { WebSocketServer } = require('ws');

const args = process.argv.slice(2);
const option = (name, fallback) => {
  const i = args.indexOf(name);
  return i >= 0 ? args.splice(i, 2)[1] : fallback;
};
const host = option('--host', '127.0.0.1');
const httpPort = Number(option('--http-port', 8080));
const wsPort = Number(option('--ws-port', 8765));
const file = args[0];
if (!file) {
  console.error('usage: node backend.js FILE [--host H] [--http-port P] [--ws-port P]');
  process.exit(2);
}

// The file's text, once it parses as one JSON object; an edit caught half-written is skipped.
let state = null;
function load() {
  try {
    const text = fs.readFileSync(file, 'utf8');
    const json = JSON.parse(text);
    if (json === null || typeof json !== 'object' || Array.isArray(json)) throw new Error('not a JSON object');
    state = JSON.stringify(json);
    return true;
  } catch (e) {
    console.error(`${file}: ${e.message}`);
    return false;
  }
}
load();

http.createServer((req, res) => {
  if (req.method === 'GET' && req.url.split('?')[0] === '/api/ws-state' && state !== null) {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(state);
  } else {
    res.writeHead(state === null ? 503 : 404);
    res.end();
  }
}).listen(httpPort, host, () => console.log(`REST on http://${host}:${httpPort}/api/ws-state`));

const sockets = new WebSocketServer({ host, port: wsPort });
sockets.on('listening', () => console.log(`WebSocket on ws://${host}:${wsPort}`));
sockets.on('connection', (ws) => { if (state !== null) ws.send(state); });

fs.watchFile(file, { interval: 250 }, () => {
  if (!load()) return;
  console.log(`${file} changed: sent to ${sockets.clients.size} client(s)`);
  for (const ws of sockets.clients) ws.send(state);
});
