#!/usr/bin/env python3
"""Stand-in for the Qobuz web site: album search pages and album pages from albums.json.

Usage: qobuz_site.py PORT
  GET /{region}/search/albums/{query}  one div.ReleaseCard per album of that region whose title or artist holds the query
  GET /{region}/album/{slug}/{id}      the album page; 404 when unknown or not offered in that region
Like the site, it answers in zstd (with the zstd program) when the request's Accept-Encoding
offers it, else in gzip when offered.
"""
import gzip
import json
import os
import re
import subprocess
import sys
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

ALBUMS = os.path.join(os.path.dirname(os.path.realpath(__file__)), "albums.json")


def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")


def card(region, album):
    quality = ('<svg class="ReleaseCardQualityIcon"><title>Hi-Res 24-Bit</title></svg>'
               if album["hires"] else "")
    return f"""<div class="ReleaseCard">
  <img class="CoverModel" data-src="{escape(album['cover'])}" alt="">
  <a class="ReleaseCardInfosTitle" href="/{region}/album/{slug(album['title'])}/{album['id']}">{escape(album['title'])}</a>
  <a href="/{region}/interpreter/{slug(album['artist'])}/1">{escape(album['artist'])}</a>
  <span class="CoverModelDataDefault ReleaseCardActionsText">{album['tracks']} pistes</span>
  <span class="CoverModelDataDefault ReleaseCardActionsText">{escape(album['date'])}</span>
  {quality}
</div>"""


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        with open(ALBUMS, encoding="utf-8") as f:
            albums = json.load(f)
        parts = [unquote(p) for p in urlsplit(self.path).path.split("/")[1:]]
        if len(parts) == 4 and parts[1:3] == ["search", "albums"]:
            region, query = parts[0], parts[3].lower()
            found = [a for a in albums if region in a["regions"]
                     and (query in a["title"].lower() or query in a["artist"].lower())]
            return self.send(200, "Recherche", "\n".join(card(region, a) for a in found))
        if len(parts) == 4 and parts[1] == "album":
            for a in albums:
                if a["id"] == parts[3] and parts[0] in a["regions"]:
                    return self.send(200, a["title"], f"<h1>{escape(a['title'])}</h1>\n"
                                     f"<p>{escape(a['artist'])}</p>\n<p>{a['tracks']} pistes</p>")
        self.send(404, "Introuvable", "<p>Page introuvable</p>")

    def send(self, status, title, body):
        data = (f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>{escape(title)}</title></head>"
                f"<body>\n{body}\n</body></html>").encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        offered = self.headers.get("Accept-Encoding", "")
        encoding = next((e for e in ("zstd", "gzip") if e in offered), None)
        if encoding:
            data = (subprocess.run(["zstd", "-q", "-c"], input=data, capture_output=True, check=True).stdout
                    if encoding == "zstd" else gzip.compress(data))
            self.send_header("Content-Encoding", encoding)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
