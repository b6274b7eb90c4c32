#!/usr/bin/env python3
"""Stand-in for the two web services the app calls, which can't be reached here:
- the restaurant search API (Algolia multi-query: POST /1/indexes/*/queries), over restaurants.json;
- the geocoding service (Nominatim JSON: GET /search and /reverse), over places.json.
Serves both on 127.0.0.1 at the port given on the command line:  python3 foodie_stub.py PORT
"""
import json
import math
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RESTAURANTS = json.load(open(os.path.join(HERE, "restaurants.json"), encoding="utf-8"))
PLACES = json.load(open(os.path.join(HERE, "places.json"), encoding="utf-8"))
DISTINCTIONS = {"ONE_STAR": "1-star-michelin", "TWO_STARS": "2-stars-michelin",
                "THREE_STARS": "3-stars-michelin", "BIB_GOURMAND": "bib-gourmand"}


def metres(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * 6371000 * math.asin(math.sqrt(a))


def facet_values(hit, attribute):
    """The values a hit holds for one facet attribute, as strings."""
    if attribute == "cuisines.slug":
        return [c["slug"] for c in hit["cuisines"]]
    if attribute == "distinction.slug":
        return [DISTINCTIONS[hit["michelin_award"]]] if hit["michelin_award"] in DISTINCTIONS else []
    if attribute == "good_menu":
        return [str(hit["good_menu"])]
    return []


def holds(hit, facet):
    attribute, _, value = facet.partition(":")
    return value in facet_values(hit, attribute)


def matches(hit, facet_filters):
    """Entries of the outer list all hold; the values of an inner list are alternatives."""
    for entry in facet_filters:
        alternatives = entry if isinstance(entry, list) else [entry]
        if not any(holds(hit, f) for f in alternatives):
            return False
    return True


def search(params):
    q = parse_qs(params, keep_blank_values=True)
    lat, lng = (float(x) for x in q["aroundLatLng"][0].split(","))
    radius = float(q.get("aroundRadius", ["30000"])[0])
    per_page = int(q.get("hitsPerPage", ["20"])[0])
    page = int(q.get("page", ["0"])[0])
    facet_filters = json.loads(q["facetFilters"][0]) if q.get("facetFilters", [""])[0] else []
    found = []
    for hit in RESTAURANTS:
        d = metres(lat, lng, hit["_geoloc"]["lat"], hit["_geoloc"]["lng"])
        if d <= radius and matches(hit, facet_filters):
            found.append((d, hit))
    found.sort(key=lambda x: x[0])
    hits = [h for _, h in found[page * per_page:(page + 1) * per_page]]
    return {"hits": hits, "nbHits": len(found), "page": page,
            "nbPages": math.ceil(len(found) / per_page), "hitsPerPage": per_page}


def place_json(place):
    return {"lat": str(place["lat"]), "lon": str(place["lon"]), "name": place["name"],
            "display_name": "%s, %s, United Kingdom" % (place["name"], place["county"]),
            "address": {place["kind"]: place["name"], "county": place["county"],
                        "country": "United Kingdom"}}


def geosearch(text, limit):
    """Places whose name matches the text before its first comma: exact, then prefix, then inside."""
    t = text.split(",")[0].strip().lower()
    ranked = []
    for place in PLACES:
        n = place["name"].lower()
        rank = 0 if n == t else 1 if n.startswith(t) else 2 if t in n else None
        if t and rank is not None:
            ranked.append((rank, n, place))
    ranked.sort(key=lambda x: x[:2])
    return [place_json(p) for _, _, p in ranked[:limit]]


def reverse(lat, lon):
    """The nearest place within 50 km, else Nominatim's error answer."""
    near = min(PLACES, key=lambda p: metres(lat, lon, p["lat"], p["lon"]))
    if metres(lat, lon, near["lat"], near["lon"]) > 50000:
        return {"error": "Unable to geocode"}
    return place_json(near)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if urlparse(self.path).path != "/1/indexes/*/queries":
            return self.answer(404, {"message": "Not found"})
        try:
            requests = json.loads(body)["requests"]
            results = [search(r["params"]) for r in requests]
        except (ValueError, KeyError, TypeError, AttributeError):
            return self.answer(400, {"message": "Bad request"})
        self.answer(200, {"results": results})

    def do_GET(self):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        try:
            if url.path == "/search":
                return self.answer(200, geosearch(q["q"][0], int(q.get("limit", ["10"])[0])))
            if url.path == "/reverse":
                return self.answer(200, reverse(float(q["lat"][0]), float(q["lon"][0])))
        except (ValueError, KeyError):
            return self.answer(400, {"error": "Bad request"})
        self.answer(404, {"error": "Not found"})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("foodie stub listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
