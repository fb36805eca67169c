#!/usr/bin/env python3
"""Stand-in for the radio station's Shoutcast server, for running the app by hand (tests start their own servers).

Usage: python3 radio_server.py [port]   (listens on 127.0.0.1, port 8000 by default)
  /<name>   an audio file of this folder
  /stream   this folder's .wav files one after another, as a live stream, until the client goes away
  /7.html   Shoutcast's figures: current,status,peak,max,unique,bitrate,song title
"""
import os, sys, threading, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = os.path.dirname(os.path.abspath(__file__))
TYPES = {'.wav': 'audio/x-wav', '.mp3': 'audio/mpeg', '.ogg': 'audio/ogg'}
MAX_LISTENERS = 32
lock = threading.Lock()
state = {'current': 0, 'peak': 0, 'bitrate': 0, 'title': ''}
addresses = set()


def wavs():
    return sorted(f for f in os.listdir(FOLDER) if f.endswith('.wav'))


def byte_rate(path):
    with wave.open(path) as w:
        return w.getframerate() * w.getsampwidth() * w.getnchannels()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == '/7.html':
            with lock:
                figures = (state['current'], 1, state['peak'], MAX_LISTENERS, len(addresses), state['bitrate'], state['title'])
            self.reply(200, 'text/html', ('<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>' % figures).encode())
        elif self.path == '/stream':
            self.stream()
        else:
            name = os.path.basename(self.path)
            path = os.path.join(FOLDER, name)
            if os.path.splitext(name)[1] in TYPES and os.path.isfile(path):
                with open(path, 'rb') as f:
                    self.reply(200, TYPES[os.path.splitext(name)[1]], f.read())
            else:
                self.reply(404, 'text/plain', b'not found')

    def reply(self, code, content_type, body):
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        with lock:
            if state['current'] >= MAX_LISTENERS:
                return self.reply(503, 'text/plain', b'server full')
            state['current'] += 1
            state['peak'] = max(state['peak'], state['current'])
            addresses.add(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header('Content-Type', 'audio/x-wav')
            self.end_headers()
            while True:
                for name in wavs():
                    path = os.path.join(FOLDER, name)
                    rate = byte_rate(path)
                    with lock:
                        state['bitrate'], state['title'] = rate * 8 // 1000, os.path.splitext(name)[0]
                    with open(path, 'rb') as f:
                        # paced at the file's own byte rate, a tenth of a second at a time
                        for chunk in iter(lambda: f.read(max(rate // 10, 1)), b''):
                            self.wfile.write(chunk)
                            time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                state['current'] -= 1


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    print('Radio stand-in on http://127.0.0.1:%d/ (stream, 7.html, %s)' % (port, ', '.join(wavs())))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
