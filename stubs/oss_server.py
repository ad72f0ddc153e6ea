#!/usr/bin/env python3
"""Stand-in for the Aliyun OSS service: keeps objects in a folder, path-style /bucket/key.

Usage: oss_server.py PORT [FOLDER]   (FOLDER defaults to oss-data in the temp folder)
PUT stores the body, GET returns it (404 when absent), DELETE removes it. Any signature is accepted.
"""
import hashlib
import os
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ROOT = sys.argv[2] if len(sys.argv) > 2 else os.path.join(tempfile.gettempdir(), "oss-data")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def target(self):
        path = os.path.normpath(unquote(urlsplit(self.path).path)).lstrip("/")
        return os.path.join(ROOT, path) if path and not path.startswith("..") else None

    def reply(self, status, body=b"", headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("x-oss-request-id", "stub")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def missing(self):
        self.reply(404, b'<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>NoSuchKey</Code>'
                        b'<Message>The specified key does not exist.</Message><RequestId>stub</RequestId></Error>',
                   [("Content-Type", "application/xml")])

    def do_PUT(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        path = self.target()
        if path is None:
            return self.reply(400)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(body)
        self.reply(200, headers=[("ETag", '"%s"' % hashlib.md5(body).hexdigest().upper())])

    def do_GET(self):
        path = self.target()
        if path is None or not os.path.isfile(path):
            return self.missing()
        with open(path, "rb") as f:
            self.reply(200, f.read(), [("Content-Type", "application/octet-stream")])

    def do_DELETE(self):
        path = self.target()
        if path is not None and os.path.isfile(path):
            os.remove(path)
        self.reply(204)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
