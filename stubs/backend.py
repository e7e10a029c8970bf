#!/usr/bin/env python3
"""Stand-in for the SDK's backend (not the real service): a small HTTP server on 127.0.0.1 that
answers the settings request per API key from stubs/settings/<key>.json (an unknown key is refused),
stores and prints the event batches and error reports it receives, and gives each identified user
an aptrinsicId (the same key and user always get the same one).

Run: python3 stubs/backend.py [port]      (default port 8765)
"""
import json
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
LOCK = threading.Lock()
BATCHES = []          # every event batch received, in order
ERROR_REPORTS = []    # every error report received, in order


def settings_for(key):
    path = HERE / 'settings' / (key + '.json')
    if not key or '/' in key or not path.is_file():
        return None
    return json.loads(path.read_text())


def aptrinsic_id(key, user_id):
    return str(uuid.uuid5(uuid.NAMESPACE_URL, 'px:%s:%s' % (key, user_id)))


def describe(event):
    payload = event.get('payload') or {}
    line = '  %s' % event.get('type')
    if event.get('autoTracked'):
        line += ' (auto)'
    custom = payload.get('customEventData')
    if custom:
        line += ' name=%s properties=%s' % (custom.get('name'), json.dumps(custom.get('properties')))
    screen = payload.get('screenEventData')
    if screen:
        line += ' screen=%s' % json.dumps(screen)
    for key in ('user', 'account', 'engagementTracking', 'globalContextData'):
        if key in payload:
            line += ' %s=%s' % (key, json.dumps(payload[key]))
    for key in ('version', 'build', 'fromBackground', 'previousVersion', 'previousBuild'):
        if key in payload:
            line += ' %s=%s' % (key, payload[key])
    line += ' session=%s visitor=%s aptrinsicId=%s' % (event.get('sessionId'), event.get('visitorId'), event.get('aptrinsicId'))
    context = event.get('context') or {}
    line += '\n    context=%s appInfo=%s' % (json.dumps(context, sort_keys=True), json.dumps(event.get('appInfo')))
    return line


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body=b'', content_type='application/json', headers=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)
        print('%s %s -> %d' % (self.command, self.path, status), flush=True)

    def read_json(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            data = b''
            while True:
                size = int(self.rfile.readline().strip(), 16)
                if size == 0:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        return json.loads(data or b'{}')

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == '/rte/v2/mobile/config':
            settings = settings_for(query.get('apiKey', ''))
            if settings is None:
                return self.reply(403, {'error': 'unknown apiKey'})
            return self.reply(200, settings)
        self.reply(404, {'error': 'not found'})

    do_HEAD = do_GET

    def do_POST(self):
        url = urlparse(self.path)
        body = self.read_json()
        if url.path == '/rte/v1/mobile/events':
            return self.events(body)
        if url.path.startswith('/rte/v1/error/'):
            with LOCK:
                ERROR_REPORTS.append(body)
            self.reply(200, {})
            print('  error report #%d: %s' % (len(ERROR_REPORTS), json.dumps(body)), flush=True)
            return
        self.reply(404, {'error': 'not found'})

    def events(self, body):
        key = body.get('apiKey', '')
        if settings_for(key) is None:
            return self.reply(403, {'error': 'unknown apiKey'})
        batch = body.get('batch') or []
        answer = {}
        for event in batch:
            user = (event.get('payload') or {}).get('user')
            if event.get('type') == 'IDENTIFY' and user and user.get('ide'):
                answer['aptrinsicId'] = aptrinsic_id(key, user['ide'])
        with LOCK:
            BATCHES.append(batch)
        self.reply(200, answer)
        print('  batch #%d of %d events for %s%s' % (len(BATCHES), len(batch), key,
              ', aptrinsicId ' + answer['aptrinsicId'] if answer else ''), flush=True)
        for event in batch:
            print(describe(event), flush=True)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('backend stand-in listening on http://127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
