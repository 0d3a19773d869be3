#!/usr/bin/env python3
"""Stand-in for the Hub that the app updates itself from.

It serves the published builds in a folder on this machine, laid out as
FOLDER/<owner>/<slug>/<artifact>, each artifact an APK named <slug>-<version>.apk (e.g. in bin/):
- GET /api/projects/<slug>?owner=<owner>  the newest version there and its artifact path, as JSON;
- GET /p/<slug>/raw/<artifact>            that file, with its length.
An unknown owner, slug or artifact gets 404. The folder is read again on every request.

    python3 stubs/hub.py --dir FOLDER [--port 8086]
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NAME = re.compile(r"[\w.-]+")


def version_key(version):
    return [int(n) for n in version.split(".")]


def builds(owner, slug):
    """{version: artifact path} of every APK published under owner/slug."""
    found = {}
    top = os.path.join(ARGS.dir, owner, slug)
    apk = re.compile(re.escape(slug) + r"-(\d+(?:\.\d+)*)\.apk")
    for folder, _, files in os.walk(top):
        for name in files:
            m = apk.fullmatch(name)
            if m:
                found[m.group(1)] = os.path.relpath(os.path.join(folder, name), top)
    return found


class Handler(BaseHTTPRequestHandler):
    def send(self, status, data, kind="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def not_found(self):
        self.send(404, json.dumps({"error": "not found"}).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) == 3 and parts[:2] == ["api", "projects"]:
            owner, slug = parse_qs(url.query).get("owner", [""])[0], parts[2]
            if not (NAME.fullmatch(owner) and NAME.fullmatch(slug)) or ".." in (owner, slug):
                return self.not_found()
            published = builds(owner, slug)
            if not published:
                return self.not_found()
            version = max(published, key=version_key)
            body = {"owner": owner, "slug": slug, "version": version, "artifacts": [published[version]]}
            return self.send(200, json.dumps(body).encode())
        if len(parts) > 3 and parts[0] == "p" and parts[2] == "raw" and ".." not in parts:
            for owner in sorted(os.listdir(ARGS.dir)):
                path = os.path.join(ARGS.dir, owner, parts[1], *parts[3:])
                if os.path.isfile(path):
                    with open(path, "rb") as f:
                        return self.send(200, f.read(), "application/vnd.android.package-archive")
        self.not_found()


def main():
    global ARGS
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--dir", required=True, help="folder of published builds")
    parser.add_argument("--port", type=int, default=8086)
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print(f"hub stand-in on http://127.0.0.1:{ARGS.port} serving {ARGS.dir}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
