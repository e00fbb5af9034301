#!/usr/bin/env python3
"""Stand-in for the licence activation server (a server these machines cannot reach).

A small HTTP server on 127.0.0.1 that refuses every activation and trial request: each POST to
/api/activate, /api/trial-otp or /api/verify-trial-otp gets {"success": false, "error": <reason>}.
It grants nothing and makes no keys. It prints each request body it receives. Point the program at it:

    python3 stubs/activation/activation_stub.py --port 8099
    mvn -q compile exec:java -Dgarrinia.activation.url=http://127.0.0.1:8099
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REASONS = {
    '/api/activate': 'Ключ активации не найден',
    '/api/trial-otp': 'Пробный период для этого устройства недоступен',
    '/api/verify-trial-otp': 'Неверный код из письма',
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8', 'replace')
        print('%s %s' % (self.path, body), flush=True)
        reason = REASONS.get(self.path)
        self.send_response(403 if reason else 404)
        reply = json.dumps({'success': False, 'error': reason or 'Not found'}).encode('ascii')
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description='activation server stand-in that always refuses')
    parser.add_argument('--port', type=int, default=8099, help='TCP port on 127.0.0.1 (0 picks one)')
    server = ThreadingHTTPServer(('127.0.0.1', parser.parse_args().port), Handler)
    print('activation server on 127.0.0.1:%d' % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
