#!/usr/bin/env python3
"""Stand-in for the lab's web service (which can't be had here): a small HTTP server on loopback.

It loads a client, its patients with their orders, laboratories, rejection reasons and the
client's settings from data.json, keeps them in memory, and answers every URL of the app's
AppConstants from that state: reject, collect, batch collect and delivery change the orders'
status, uploaded images are saved, the print links serve a ZPL label built from the data, and
an unknown id gets {"status": "FAIL"}. Each request is logged in one line.

    python3 stubs/lab_server.py [--port 8080] [--data stubs/data.json] [--uploads DIR]
"""
import argparse
import email
import email.policy
import json
import os
import re
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

REJECTED, COLLECTED, DELIVERED = "1", "5", "6"


class Lab:
    def __init__(self, data, uploads):
        self.data = data
        self.uploads = uploads
        self.patients = {p["patientID"]: p for p in data["patients"]}
        self.orders = {o["orderId"]: (o, p) for p in data["patients"] for o in p["orders"]}

    def client(self, client_id):
        return next((c for c in self.data["clients"] if c["id"] == client_id), None)

    def patient_row(self, p):
        orders = p["orders"]
        row = {k: v for k, v in p.items() if k != "orders"}
        row.update(statusName=self.data["statuses"][p["status"]], orderID=orders[0]["orderId"],
                   orderCode=orders[0]["orderCode"], totalOrders=str(len(orders)),
                   labTestCode=", ".join(o["labTest"] for o in orders),
                   ordersArray=json.dumps([{"orderid": int(o["orderId"]), "ordercode": o["orderCode"],
                                            "labtestcode": o["labTest"]} for o in orders]))
        return row

    def order_row(self, o, p):
        client = self.client(p["clientID"])
        return dict(o, currentStatus=self.data["statuses"][o["status"]], patientName=p["patientName"],
                    patientPhone=p["phone"], room=p["room"], address=p["address"],
                    barcodeprinting=client["barcodeprinting"])

    def set_status(self, p, order_ids, status):
        """Gives the listed orders (all of the patient's when none are listed) the status; the
        patient row shows the status too."""
        for o in p["orders"]:
            if not order_ids or o["orderId"] in order_ids:
                o["status"] = status
        p["status"] = status

    def label(self, p, orders):
        zpl = ""
        for o in orders:
            zpl += ("^XA^CF0,30\n^FO30,30^FD%s^FS\n^FO30,70^FDDOB %s  Room %s^FS\n^FO30,110^FD%s %s^FS\n"
                    "^FO30,150^BY2^BCN,80,Y,N,N^FD%s^FS\n^XZ\n") % (
                p["patientName"], p["patientDob"], p["room"], o["orderCode"], o["labTest"], o["orderCode"])
        return zpl

    def answer(self, name, form, images, host):
        """The JSON answer to a POST to /api/<name>; None when no such URL."""
        fail = {"status": "FAIL"}
        p = self.patients.get(form.get("patient_id", ""))
        ids = re.findall(r"\d+", form.get("orderids", ""))
        if name == "getClientPatients":
            client = self.client(form.get("client_id"))
            if not client:
                return fail
            rows = [self.patient_row(p) for p in self.data["patients"] if p["clientID"] == client["id"]]
            return {"status": "OK", "data": rows, "reasons": self.data["reasons"],
                    **{k: client[k] for k in ("rejectionimageicon", "galleryaccessinapp", "barcodeprinting")}}
        if name == "getLaboratories":
            return {"status": "OK", "data": self.data["laboratories"]} if self.client(form.get("client_id")) else fail
        if name == "getPatientOrders":
            return {"status": "OK", "data": [self.order_row(o, p) for o in p["orders"]]} if p else fail
        if name in ("rejectPatientOrders", "collectPatientOrders", "deliverToLaboratory"):
            if not p or (name == "deliverToLaboratory" and
                         form.get("laboratory_id") not in [lab["id"] for lab in self.data["laboratories"]]):
                return fail
            for filename, content in images:
                with open(os.path.join(self.uploads, os.path.basename(filename)), "wb") as f:
                    f.write(content)
            status = {"rejectPatientOrders": REJECTED, "collectPatientOrders": COLLECTED}.get(name, DELIVERED)
            self.set_status(p, ids, status)
            return {"status": "OK"}
        if name in ("batchCollect", "changeOrderStatus", "getOrderZplFile"):
            found = self.orders.get(form.get("order_id", ""))
            if not found:
                return fail
            o, p = found
            if name == "batchCollect":
                self.set_status(p, [], COLLECTED)
            elif name == "changeOrderStatus":
                o["status"] = form.get("status", o["status"])
            else:
                return {"status": "OK", "link": "http://%s/files/order_%s.zpl" % (host, o["orderId"])}
            return {"status": "OK"}
        if name == "getPatientZplFile":
            return {"status": "OK", "link": "http://%s/files/patient_%s.zpl" % (host, p["patientID"])} if p else fail
        return None

    def file(self, path):
        """The (content type, text) served at a GET path; None when there is none."""
        m = re.fullmatch(r"/files/(patient|order)_(\d+)\.zpl", path)
        if m and m.group(1) == "patient" and m.group(2) in self.patients:
            p = self.patients[m.group(2)]
            return "application/octet-stream", self.label(p, p["orders"])
        if m and m.group(1) == "order" and m.group(2) in self.orders:
            o, p = self.orders[m.group(2)]
            return "application/octet-stream", self.label(p, [o])
        m = re.fullmatch(r"/api/downloadRequisition/(\d+)", path)
        if m and m.group(1) in self.orders:
            o, p = self.orders[m.group(1)]
            return "text/html", ("<html><body><h1>Requisition %s</h1><p>%s, born %s, room %s</p>"
                                 "<p>Test: %s, service date %s</p></body></html>") % (
                o["orderCode"], p["patientName"], p["patientDob"], p["room"], o["labTest"], o["serviceDate"])
        return None


class Handler(BaseHTTPRequestHandler):
    lab = None

    def send(self, code, content_type, text):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        found = self.lab.file(self.path)
        if found:
            self.send(200, *found)
        else:
            self.send(404, "application/json", json.dumps({"status": "FAIL"}))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        content_type = self.headers.get("Content-Type", "")
        form, images = {}, []
        if content_type.startswith("multipart/"):
            message = email.message_from_bytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body,
                                               policy=email.policy.HTTP)
            for part in message.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    images.append((part.get_filename(), part.get_payload(decode=True)))
                else:
                    form[name] = part.get_payload(decode=True).decode()
        else:
            form = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
        answer = self.lab.answer(self.path.rsplit("/", 1)[-1], form, images, self.headers.get("Host"))
        if answer is None:
            self.send(404, "application/json", json.dumps({"status": "FAIL"}))
        else:
            self.send(200, "application/json", json.dumps(answer))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(here, "data.json"))
    parser.add_argument("--uploads", default=os.path.join(tempfile.gettempdir(), "lab_uploads"))
    args = parser.parse_args()
    os.makedirs(args.uploads, exist_ok=True)
    with open(args.data) as f:
        Handler.lab = Lab(json.load(f), args.uploads)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("lab service on http://127.0.0.1:%d/ (uploads in %s)" % (args.port, args.uploads), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
