#!/usr/bin/env python3
"""Stand-in for the Google Places "Nearby Search" JSON web service, for runs and tests on
this machine. It answers from resorts.json (next to this file): every resort within `radius`
metres (great-circle distance) of `location`. Standard library only; binds 127.0.0.1.

    python3 stubs/places_nearby_stub.py --port 8765
    -> http://127.0.0.1:8765/maps/api/place/nearbysearch/json?location=46.02,7.75&radius=30000&key=x
"""
import argparse
import json
import math
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA_FILE = Path(__file__).with_name("resorts.json")
EARTH_RADIUS_M = 6371000.0


def haversine_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * EARTH_RADIUS_M * math.asin(math.sqrt(a))


def nearby(params):
    """Returns (http status, answer dict) for the query parameters of one request."""
    if not params.get("key", [""])[0].strip():
        return 200, {"status": "REQUEST_DENIED", "results": [],
                     "error_message": "You must use an API key to authenticate each request."}
    try:
        lat, lng = (float(v) for v in params["location"][0].split(","))
        radius = float(params.get("radius", ["50000"])[0])
        if not (-90 <= lat <= 90 and -180 <= lng <= 180 and radius > 0):
            raise ValueError
    except (KeyError, ValueError):
        return 400, {"status": "INVALID_REQUEST", "results": []}
    resorts = json.loads(DATA_FILE.read_text(encoding="utf-8"))
    for r in resorts:
        r["distance"] = haversine_m(lat, lng, r["lat"], r["lng"])
    hits = sorted((r for r in resorts if r["distance"] <= radius), key=lambda r: r["distance"])
    results = [{"name": r["name"], "place_id": r["place_id"],
                "geometry": {"location": {"lat": r["lat"], "lng": r["lng"]}},
                **({"vicinity": r["vicinity"]} if "vicinity" in r else {})} for r in hits]
    return 200, {"status": "OK" if results else "ZERO_RESULTS", "results": results}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip("/").endswith("/nearbysearch/json"):
            code, answer = nearby(parse_qs(url.query))
        else:
            code, answer = 404, {"status": "NOT_FOUND", "results": []}
        body = json.dumps(answer, ensure_ascii=False, indent=2).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    print(f"Places Nearby stub on http://127.0.0.1:{port}/maps/api/place/nearbysearch/json")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
