#!/usr/bin/env python3
"""Stand-in for the SDK's backend (not the real service): a small HTTP server on 127.0.0.1 that
answers the settings request per API key from stubs/settings/<key>.json (an unknown key is refused),
stores and prints the event batches and error reports it receives, and gives each identified user
an aptrinsicId (the same key and user always get the same one). It serves a plain editor page
(stubs/editor/index.html, a stand-in for the maker's web editor) that settings name by its path.
In-app engagements: it answers fetch and sync from stubs/engagements/<key>.json (re-read at each
request; DELETE /rte/v1/mobile/engagements/<id>?p=<key>&ai=<aptrinsicId> removes one for that user),
and serves stubs/render/ (a plain stand-in for the maker's engagement renderer) as /render/render.zip
with an ETag. It serves the jsBridge bundle that settings name as /jsbridge/<version>/bundle.js: the SDK's
own src/main/assets/bundle.js headed by its version, with an ETag.

Run: python3 stubs/backend.py [port]      (default port 8765)
"""
import hashlib
import io
import json
import sys
import threading
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).resolve().parent
LOCK = threading.Lock()
BATCHES = []          # every event batch received, in order
ERROR_REPORTS = []    # every error report received, in order
REMOVED = {}          # (key, aptrinsicId) -> ids of engagements removed for that user


def settings_for(key):
    path = HERE / 'settings' / (key + '.json')
    if not key or '/' in key or not path.is_file():
        return None
    return json.loads(path.read_text())


def engagements_for(key, user):
    """The engagements of the key's data file that were not removed for the user, by id."""
    path = HERE / 'engagements' / (key + '.json')
    data = json.loads(path.read_text()) if key and '/' not in key and path.is_file() else {}
    with LOCK:
        removed = REMOVED.get((key, user), set())
    found = {}
    for engagement in data.get('engagements', []):
        engagement_id = engagement['engagementPayload']['engagementId']
        if engagement_id not in removed:
            found[engagement_id] = engagement
    return found


def render_zip():
    """The files of stubs/render/ zipped with fixed dates, so the same files give the same ETag."""
    data = io.BytesIO()
    with zipfile.ZipFile(data, 'w', zipfile.ZIP_DEFLATED) as archive:
        for path in sorted((HERE / 'render').iterdir()):
            archive.writestr(zipfile.ZipInfo(path.name, (1980, 1, 1, 0, 0, 0)), path.read_bytes())
    body = data.getvalue()
    return body, '"%s"' % hashlib.sha1(body).hexdigest()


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
    for key in ('user', 'account', 'engagementTracking', 'globalContextData', 'viewElements'):
        if key in payload:
            line += ' %s=%s' % (key, json.dumps(payload[key]))
    for key in ('touchPoints', 'version', 'build', 'fromBackground', 'previousVersion', 'previousBuild'):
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
            editor = settings.get('editor') or {}
            if editor.get('editorUrl', '').startswith('/'):  # the editor page that this stand-in serves
                editor['editorUrl'] = 'http://%s%s' % (self.headers.get('Host'), editor['editorUrl'])
            return self.reply(200, settings)
        if url.path == '/rte/v1/mobile/engagements/fetch':
            return self.fetch_engagements(query)
        if url.path == '/render/render.zip':
            body, etag = render_zip()
            return self.reply(200, body, 'application/zip', {'ETag': etag})
        if url.path.startswith('/jsbridge/') and url.path.endswith('/bundle.js'):
            version = url.path[len('/jsbridge/'):-len('/bundle.js')]
            body = ('// jsBridge %s\n' % version).encode() + (HERE.parent / 'src/main/assets/bundle.js').read_bytes()
            return self.reply(200, body, 'application/javascript', {'ETag': hashlib.sha1(body).hexdigest()})
        if url.path == '/editor/index.html':
            return self.reply(200, (HERE / 'editor' / 'index.html').read_bytes(), 'text/html')
        self.reply(404, {'error': 'not found'})

    do_HEAD = do_GET

    def do_POST(self):
        url = urlparse(self.path)
        body = self.read_json()
        if url.path == '/rte/v1/mobile/events':
            return self.events(body)
        if url.path == '/rte/v1/mobile/engagements/sync':
            return self.sync_engagements(body)
        if url.path.startswith('/rte/v1/error/'):
            with LOCK:
                ERROR_REPORTS.append(body)
            self.reply(200, {})
            print('  error report #%d: %s' % (len(ERROR_REPORTS), json.dumps(body)), flush=True)
            return
        self.reply(404, {'error': 'not found'})

    def do_DELETE(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        prefix = '/rte/v1/mobile/engagements/'
        key, user, engagement_id = query.get('p', ''), query.get('ai', ''), url.path[len(prefix):]
        if not url.path.startswith(prefix) or engagement_id not in engagements_for(key, user):
            return self.reply(404, {'error': 'not found'})
        with LOCK:
            REMOVED.setdefault((key, user), set()).add(engagement_id)
        self.reply(200, {})
        print('  engagement %s removed for %s user %s' % (engagement_id, key, user), flush=True)

    def fetch_engagements(self, query):
        key = query.get('p', '')
        if settings_for(key) is None:
            return self.reply(403, {'error': 'unknown apiKey'})
        engagements = engagements_for(key, query.get('ai', ''))
        self.reply(200, {'engagements': list(engagements.values())})
        print('  fetch for %s user %s: %s' % (key, query.get('ai'), ', '.join(engagements) or 'none'), flush=True)

    def sync_engagements(self, body):
        """Compares the versions the SDK holds with the data: a changed version is updated, a missing id removed."""
        key = body.get('apiKey', '')
        if settings_for(key) is None:
            return self.reply(403, {'error': 'unknown apiKey'})
        current = engagements_for(key, body.get('aptrinsicId', ''))
        updated, removed = [], []
        for held in body.get('engagements') or []:
            engagement = current.get(held.get('id'))
            if engagement is None:
                removed.append(held.get('id'))
            elif str(engagement['engagementPayload'].get('engagementVersion')) != str(held.get('version')):
                updated.append(engagement['engagementPayload'])
        self.reply(200, {'updated': updated, 'removed': removed})
        print('  sync for %s user %s: updated %s, removed %s' % (key, body.get('aptrinsicId'),
              [e['engagementId'] for e in updated], removed), flush=True)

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
