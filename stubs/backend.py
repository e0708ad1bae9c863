#!/usr/bin/env python3
"""Backend stand-in for CrashLogger: a small HTTP server for runs without the real backend.

python3 stubs/backend.py [port] [apiKey]   (defaults 8080 and changeme, as in CrashLoggerConfig)

Every POSTed JSON body to /api/v1/<kind> is kept and printed as one line. Deaths get an id and stay
pending until marked returned: GET /api/v1/deaths/pending-returns?serverId=S lists them, and
POST /api/v1/deaths/{id}/mark-returned marks one. A wrong X-Api-Key gets 401.
"""
import json
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
API_KEY = sys.argv[2] if len(sys.argv) > 2 else "changeme"

lock = threading.Lock()
received = []  # (path, body) of every POST
deaths = {}  # id -> {"body": dict, "returned": bool}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, payload=None):
        data = json.dumps(payload).encode() if payload is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.headers.get("X-Api-Key") == API_KEY:
            return True
        self.answer(401, {"error": "bad api key"})
        return False

    def do_GET(self):
        if not self.authorized():
            return
        url = urlparse(self.path)
        if url.path != "/api/v1/deaths/pending-returns":
            return self.answer(404, {"error": "not found"})
        server_id = parse_qs(url.query).get("serverId", [""])[0]
        with lock:
            pending = [dict(id=i, playerUuid=d["body"].get("playerUuid"), playerName=d["body"].get("playerName"),
                            itemsJson=d["body"].get("itemsJson"))
                       for i, d in deaths.items() if not d["returned"] and d["body"].get("serverId") == server_id]
        self.answer(200, pending)

    def do_POST(self):
        if not self.authorized():
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        path = urlparse(self.path).path
        returned = re.fullmatch(r"/api/v1/deaths/(\d+)/mark-returned", path)
        with lock:
            if returned:
                death = deaths.get(int(returned.group(1)))
                if death is None:
                    return self.answer(404, {"error": "unknown death"})
                death["returned"] = True
                print(f"POST {path}", flush=True)
                return self.answer(200, {})
            try:
                parsed = json.loads(body)
            except ValueError:
                return self.answer(400, {"error": "body is not JSON"})
            received.append((path, parsed))
            answer = {}
            if path == "/api/v1/deaths":
                answer["id"] = len(deaths) + 1
                deaths[answer["id"]] = {"body": parsed, "returned": False}
            print(f"POST {path} {body}", flush=True)
        self.answer(200, answer)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print(f"Backend stand-in listening on 127.0.0.1:{PORT}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
